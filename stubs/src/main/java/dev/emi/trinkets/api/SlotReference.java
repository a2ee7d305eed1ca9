// Stand-in for Trinkets' SlotReference: a slot of a trinket inventory.
package dev.emi.trinkets.api;

import net.minecraft.class_1263;

public record SlotReference(class_1263 inventory, int index) {
}
