// Stand-in server (not the real server): an item dropped in the world (nobody picks it up here).
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandinItem extends StandinEntity implements Item {
    private ItemStack stack;
    private int pickupDelay = 10;

    public StandinItem(Location location, ItemStack stack) {
        super(EntityType.ITEM, location, UUID.randomUUID());
        this.stack = stack.clone();
    }

    @Override public ItemStack getItemStack() { return stack.clone(); }
    @Override public void setItemStack(ItemStack item) { stack = item.clone(); }
    @Override public int getPickupDelay() { return pickupDelay; }
    @Override public void setPickupDelay(int delay) { pickupDelay = delay; }
    @Override public String getName() { return getCustomName() != null ? getCustomName() : "Item(" + stack.getType() + " x" + stack.getAmount() + ")"; }
}
