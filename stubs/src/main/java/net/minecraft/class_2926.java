// Stand-in for Minecraft's ServerMetadata (class_2926): a server-list status answer.
package net.minecraft;

public record class_2926(class_2561 description) {
}
