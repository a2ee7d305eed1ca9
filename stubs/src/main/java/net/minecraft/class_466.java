// Stand-in for Minecraft's BeaconScreen (class_466): the beacon's screen, known here only as a class.
package net.minecraft;

public class class_466 {
}
