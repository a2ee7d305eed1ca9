// Stand-in for Minecraft's ResourceType (class_3264): the kind of files a pack serves and its top folder.
package net.minecraft;

public enum class_3264 {
    /** CLIENT_RESOURCES */
    field_14188("assets");

    private final String directory;

    class_3264(String directory) {
        this.directory = directory;
    }

    /** getDirectory */
    public String method_14413() {
        return directory;
    }
}
