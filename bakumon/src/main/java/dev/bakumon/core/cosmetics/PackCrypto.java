package dev.bakumon.core.cosmetics;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The JDK cryptography behind the secure cosmetics pack.
 *
 * <p>Key agreement is X25519, keys are derived with HKDF-SHA256 (RFC 5869) and data is sealed with
 * AES-256-GCM. A sealed value is the random 12-byte nonce followed by the ciphertext and its 16-byte
 * tag, with the label bound in as associated data, so it opens only under the same key and label.</p>
 */
public final class PackCrypto {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int NONCE = 12;
    private static final int TAG_BITS = 128;

    private PackCrypto() {}

    /** {@code length} random bytes. */
    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    /** A fresh X25519 key pair. */
    public static KeyPair newKeyPair() {
        try {
            return KeyPairGenerator.getInstance("X25519").generateKeyPair();
        } catch (GeneralSecurityException e) {
            // X25519 ships with every JDK since 11, so this only wraps a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** The X.509 encoding of the public key (44 bytes for X25519). */
    public static byte[] publicBytes(KeyPair pair) {
        return pair.getPublic().getEncoded();
    }

    /** The X25519 shared secret of our key pair and the peer's encoded public key. */
    public static byte[] agree(KeyPair ours, byte[] peerPublic) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(ours.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("X25519").generatePublic(new X509EncodedKeySpec(peerPublic)), true);
        return agreement.generateSecret();
    }

    /** A 32-byte key from HKDF-SHA256 (RFC 5869): extract with the salt, then one expand block for the info. */
    public static byte[] hkdf(byte[] ikm, byte[] salt, String info) throws GeneralSecurityException {
        byte[] prk = mac(salt, ikm);
        byte[] infoBytes = info.getBytes(StandardCharsets.UTF_8);
        // T(1) = HMAC(PRK, info | 0x01) is already the 32 bytes asked for.
        byte[] block = Arrays.copyOf(infoBytes, infoBytes.length + 1);
        block[infoBytes.length] = 1;
        return mac(prk, block);
    }

    /** HMAC-SHA256 of the UTF-8 message (32 bytes). */
    public static byte[] hmac(byte[] key, String message) throws GeneralSecurityException {
        return mac(key, message.getBytes(StandardCharsets.UTF_8));
    }

    /** AES-256-GCM: a random nonce followed by the ciphertext and tag, with {@code label} as associated data. */
    public static byte[] seal(byte[] key, byte[] plain, String label) throws GeneralSecurityException {
        byte[] nonce = random(NONCE);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        byte[] sealed = Arrays.copyOf(nonce, NONCE + cipher.getOutputSize(plain.length));
        cipher.doFinal(plain, 0, plain.length, sealed, NONCE);
        return sealed;
    }

    /**
     * Opens what {@link #seal} produced. A wrong key, a wrong label or changed bytes fail the tag check
     * with an {@link javax.crypto.AEADBadTagException}.
     */
    public static byte[] open(byte[] key, byte[] sealed, String label) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, sealed, 0, NONCE));
        cipher.updateAAD(label.getBytes(StandardCharsets.UTF_8));
        return cipher.doFinal(sealed, NONCE, sealed.length - NONCE);
    }

    private static byte[] mac(byte[] key, byte[] data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data);
    }
}
