// Stand-in for the Paper/Bukkit server API (not the real server): a stack of items; its meta is handed out as a copy.
package org.bukkit.inventory;

import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import standin.StandinItemMeta;

public class ItemStack implements Cloneable {
    private Material type;
    private int amount;
    private ItemMeta meta;

    public ItemStack(Material type) { this(type, 1); }

    public ItemStack(Material type, int amount) {
        if (type == null) throw new IllegalArgumentException("Material cannot be null");
        this.type = type;
        this.amount = amount;
    }

    public ItemStack(ItemStack stack) {
        this(stack.type, stack.amount);
        if (stack.meta != null) meta = stack.meta.clone();
    }

    public Material getType() { return type; }
    public int getAmount() { return amount; }
    public void setAmount(int amount) { this.amount = amount; }
    public int getMaxStackSize() { return type.getMaxStackSize(); }

    /** A copy of the meta (a fresh one if none was set); null for AIR. Write it back with setItemMeta. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) return null;
        return meta == null ? StandinItemMeta.forType(type) : meta.clone();
    }

    public boolean hasItemMeta() { return meta != null && !((StandinItemMeta) meta).isEmpty(); }

    public boolean setItemMeta(ItemMeta itemMeta) {
        if (type.isAir()) return false;
        meta = itemMeta == null ? null : StandinItemMeta.convert(itemMeta, type);
        return true;
    }

    public boolean isSimilar(ItemStack o) {
        if (o == null) return false;
        if (o == this) return true;
        return type == o.type && hasItemMeta() == o.hasItemMeta() && (!hasItemMeta() || meta.equals(o.meta));
    }

    @Override public ItemStack clone() { return new ItemStack(this); }

    @Override public boolean equals(Object o) { return o instanceof ItemStack s && amount == s.amount && isSimilar(s); }

    @Override public int hashCode() { return Objects.hash(type, amount, hasItemMeta() ? meta : null); }

    @Override public String toString() { return "ItemStack{" + type + " x " + amount + (hasItemMeta() ? ", " + meta : "") + "}"; }
}
