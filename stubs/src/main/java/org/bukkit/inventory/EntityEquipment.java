// Stand-in for the Paper/Bukkit server API (not the real server): what a living entity wears and holds.
package org.bukkit.inventory;

public interface EntityEquipment {
    ItemStack getItem(EquipmentSlot slot);
    void setItem(EquipmentSlot slot, ItemStack item);
    ItemStack getHelmet();
    void setHelmet(ItemStack helmet);
}
