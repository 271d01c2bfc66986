// Stand-in for the Paper/Bukkit server API (not the real server): what a player has open (an interface as in 1.21).
// Raw slots: 0..top size-1 are the top inventory, then 27 main slots and 9 hotbar slots of the player's inventory.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;

public interface InventoryView {
    Inventory getTopInventory();
    Inventory getBottomInventory();
    HumanEntity getPlayer();
    String getTitle();
    int countSlots();
    Inventory getInventory(int rawSlot);
    int convertSlot(int rawSlot);
    ItemStack getItem(int rawSlot);
    void setItem(int rawSlot, ItemStack item);
    ItemStack getCursor();
    void setCursor(ItemStack item);
}
