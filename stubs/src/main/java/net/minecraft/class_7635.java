// Stand-in for Minecraft's LastSeenMessageList.Acknowledgment (class_7635): unused by the starts.
package net.minecraft;

public class class_7635 {
}
