// Stand-in for Minecraft's SplashOverlay (class_425): the loading overlay; reloads here finish at once,
// so it is never shown. Only the mixin target and its texture registration.
package net.minecraft;

public class class_425 extends class_4071 {
}
