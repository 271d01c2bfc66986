// Stand-in server (not the real server): what a living entity wears and holds; a player's is its inventory.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.Entity;
import org.bukkit.inventory.EntityEquipment;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

public class StandinEquipment implements EntityEquipment {
    private final Entity holder;
    private final StandinPlayerInventory inventory;
    private final ItemStack[] own = new ItemStack[EquipmentSlot.values().length];

    /** inventory: the player's inventory, or null for a mob or armor stand (own slots). */
    public StandinEquipment(Entity holder, StandinPlayerInventory inventory) { this.holder = holder; this.inventory = inventory; }

    @Override public ItemStack getItem(EquipmentSlot slot) {
        if (inventory != null) return inventory.getItem(slot);
        ItemStack s = own[slot.ordinal()];
        return s == null ? new ItemStack(Material.AIR) : s;
    }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) {
        if (inventory != null) inventory.setItem(slot, item);
        else own[slot.ordinal()] = item == null || item.getType().isAir() ? null : item.clone();
    }

    @Override public ItemStack getHelmet() { return getItem(EquipmentSlot.HEAD); }
    @Override public void setHelmet(ItemStack item) { setItem(EquipmentSlot.HEAD, item); }
}
