// Stand-in for the Paper/Bukkit server API (not the real server): kinds of inventories, and kinds of slots in a view.
package org.bukkit.event.inventory;

public enum InventoryType {
    ;

    public enum SlotType {
        CONTAINER, QUICKBAR, OUTSIDE
    }
}
