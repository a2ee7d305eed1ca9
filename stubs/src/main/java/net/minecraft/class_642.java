// Stand-in for Minecraft's ServerInfo (class_642): a server entry's name, address and MOTD.
package net.minecraft;

public class class_642 {
    /** name */
    public String field_3752;
    /** address */
    public String field_3761;
    /** label (the MOTD) */
    public class_2561 field_3757 = class_2561.method_43473();
    /** version: the game version the server runs */
    public class_2561 field_3760 = class_2561.method_43470("1.21.1");
    /** playerCountLabel: "online/max", once pinged */
    public class_2561 field_3753;
    private class_9083 status = class_9083.field_47880;

    public class_642(String name, String address, class_8678 serverType) {
        this.field_3752 = name;
        this.field_3761 = address;
    }

    /** getStatus: where pinging the server stands */
    public class_9083 method_55825() {
        return status;
    }

    /** ServerInfo.Status */
    public enum class_9083 {
        /** INITIAL */
        field_47880,
        /** INCOMPATIBLE */
        field_47883
    }

    /** ServerInfo.ServerType */
    public enum class_8678 {
        /** OTHER */
        field_45611
    }
}
