/*
 * Tests the PackCrypto helpers. Two freshly made key pairs agree on a shared secret, and hkdf
 * turns it into the same transport key on both sides. A blob made by seal opens only with the same
 * key, the same label and unchanged bytes.
 */
package dev.bakumon.core.cosmetics;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import org.junit.jupiter.api.Test;

/**
 * Checks that both sides of the pack exchange derive the same key and that {@code open} refuses
 * anything it was not sealed with.
 */
class PackCryptoTest {
    private static final byte[] PLAIN = "cosmetics pack".getBytes(StandardCharsets.UTF_8);

    @Test
    void agreedKeyRoundTrip() throws GeneralSecurityException {
        KeyPair client = PackCrypto.newKeyPair();
        KeyPair server = PackCrypto.newKeyPair();
        byte[] salt = "player".getBytes(StandardCharsets.UTF_8);
        // Each side combines its own key pair with the other side's public bytes, and with the
        // same salt and label both must derive an identical key.
        byte[] serverKey = PackCrypto.hkdf(PackCrypto.agree(server, PackCrypto.publicBytes(client)), salt, "transport");
        byte[] clientKey = PackCrypto.hkdf(PackCrypto.agree(client, PackCrypto.publicBytes(server)), salt, "transport");
        assertArrayEquals(serverKey, clientKey);

        // The blob is sealed with the server's key and opened with the client's, so this passes
        // only if the two derived keys work together.
        byte[] sealed = PackCrypto.seal(serverKey, PLAIN, "key|ctx");
        assertArrayEquals(PLAIN, PackCrypto.open(clientKey, sealed, "key|ctx"));
    }

    @Test
    void openRefusesWrongKeyLabelOrBytes() throws GeneralSecurityException {
        byte[] key = PackCrypto.random(32);
        byte[] sealed = PackCrypto.seal(key, PLAIN, "pack|ctx");
        byte[] changed = sealed.clone();
        // Flipping the lowest bit of the last byte gives a copy that differs by one bit, and the
        // test expects open to notice even that.
        changed[changed.length - 1] ^= 1;

        // Three separate refusals are checked: a fresh random key, a label from another context,
        // and the altered copy. Each must throw rather than hand back plaintext.
        assertThrows(GeneralSecurityException.class, () -> PackCrypto.open(PackCrypto.random(32), sealed, "pack|ctx"));
        assertThrows(GeneralSecurityException.class, () -> PackCrypto.open(key, sealed, "key|ctx"));
        assertThrows(GeneralSecurityException.class, () -> PackCrypto.open(key, changed, "pack|ctx"));
    }
}
