// Stand-in for Emotecraft's SerializableConfig: the base of its config.
package io.github.kosmx.emotes.common;

public class SerializableConfig {
}
