// Stand-in server (not the real server): an item dropped in the world (nobody picks it up here).
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Item;
import org.bukkit.inventory.ItemStack;

public class StandinItem extends StandinEntity implements Item {
    private ItemStack stack;

    public StandinItem(Location location, ItemStack stack) {
        super(EntityType.ITEM, location, UUID.randomUUID());
        this.stack = stack.clone();
    }

    @Override public String getName() { return getCustomName() != null ? getCustomName() : "Item(" + stack.getType() + " x" + stack.getAmount() + ")"; }
}
