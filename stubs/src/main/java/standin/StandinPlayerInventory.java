// Stand-in server (not the real server): a player's inventory: 0-8 hotbar, 9-35 main, 36-39 boots..helmet, 40 off hand.
package standin;

import org.bukkit.Material;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

public class StandinPlayerInventory extends StandinInventory implements PlayerInventory {
    private final HumanEntity owner;
    private int held;

    public StandinPlayerInventory(HumanEntity owner) {
        super(owner, 41, "Inventory", true);
        this.owner = owner;
    }

    @Override int storageSize() { return 36; }

    int slotOf(EquipmentSlot slot) {
        return switch (slot) { case HAND -> held; case OFF_HAND -> 40; case FEET -> 36; case LEGS -> 37; case CHEST -> 38; case HEAD -> 39; };
    }

    @Override public ItemStack getItem(EquipmentSlot slot) {
        ItemStack s = getItem(slotOf(slot));
        return s == null ? new ItemStack(Material.AIR) : s;
    }

    @Override public void setItem(EquipmentSlot slot, ItemStack item) { setItem(slotOf(slot), item); }
    @Override public ItemStack getItemInMainHand() { return getItem(EquipmentSlot.HAND); }
}
