/*
 * Stand-in of the game (not the game): the client's own player, with sprinting and armour.
 */
package net.minecraft.client.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import java.util.EnumMap;
import java.util.Map;

public final class LocalPlayer extends Entity {
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private boolean sprinting;

    public LocalPlayer(String name) {
        super(name);
    }

    public boolean isSprinting() {
        return sprinting;
    }

    /**
     * Only stores the flag; the game also adds or removes a movement speed boost.
     */
    public void setSprinting(boolean sprinting) {
        this.sprinting = sprinting;
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }
}
