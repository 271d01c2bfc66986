// Stand-in for the Paper/Bukkit server API (not the real server): a grid of item slots (implemented by standin.StandinInventory).
package org.bukkit.inventory;

import java.util.HashMap;

public interface Inventory extends Iterable<ItemStack> {
    int getSize();
    ItemStack getItem(int index);
    void setItem(int index, ItemStack item);
    HashMap<Integer, ItemStack> addItem(ItemStack... items);
    ItemStack[] getContents();
}
