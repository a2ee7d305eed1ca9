// Stand-in for BanHammer's PunishmentType: the kinds of punishment the project asks about.
package eu.pb4.banhammer.api;

public enum PunishmentType {
    MUTE
}
