// Stand-in for the Paper/Bukkit server API (not the real server): the equipment slots of a living entity.
package org.bukkit.inventory;

public enum EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD }
