// Stand-in for the Paper/Bukkit server API (not the real server): a player's 41 slots (0-8 hotbar, 36-39 armor, 40 off hand).
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {
    ItemStack getItemInMainHand();
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
}
