// Stand-in for authlib's Property: a signed profile property such as the skin "textures".
package com.mojang.authlib.properties;

public record Property(String name, String value, String signature) {
    public Property(String name, String value) {
        this(name, value, null);
    }
}
