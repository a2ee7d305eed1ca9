// Stand-in for Minecraft's Session (class_320): the signed-in account the client plays as.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_320 {
    private final String username;
    private final UUID uuid;
    private final String accessToken;
    private final class_321 accountType;

    public class_320(String username, UUID uuid, String accessToken, class_321 accountType) {
        this.username = username;
        this.uuid = uuid;
        this.accessToken = accessToken;
        this.accountType = accountType;
    }

    /** An offline (legacy) session: the name's offline UUID and no access token. */
    public static class_320 offline(String username) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        return new class_320(username, uuid, "", class_321.field_1988);
    }

    /** getUsername */
    public String method_1676() {
        return username;
    }

    /** getUuidOrNull */
    public UUID method_44717() {
        return uuid;
    }

    /** getAccessToken */
    public String method_1674() {
        return accessToken;
    }

    /** getAccountType */
    public class_321 method_35718() {
        return accountType;
    }

    /** AccountType */
    public enum class_321 {
        /** LEGACY */
        field_1988,
        /** MSA */
        field_34962
    }
}
