// Stand-in for Minecraft's ServerAddress (class_639): a host and port parsed from "host[:port]".
package net.minecraft;

public record class_639(String host, int port) {
    /** INVALID */
    private static final class_639 INVALID = new class_639("server.nowhere", 25565);

    /** parse: an address that does not parse gives the invalid address */
    public static class_639 method_2950(String address) {
        class_639 parsed = read(address);
        return parsed != null ? parsed : INVALID;
    }

    /** isValid */
    public static boolean method_36224(String address) {
        return read(address) != null;
    }

    private static class_639 read(String address) {
        if (address == null) return null;
        String host = address.trim();
        int port = 25565;
        int colon = host.lastIndexOf(':');
        // One colon separates a port; more than one is a bare IPv6 address.
        if (colon >= 0 && host.indexOf(':') == colon) {
            try {
                port = Integer.parseInt(host.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            host = host.substring(0, colon);
        }
        if (host.isEmpty() || host.chars().anyMatch(Character::isWhitespace) || port < 0 || port > 65535) return null;
        return new class_639(host, port);
    }
}
