// Stand-in server (not the real server): an inventory of item slots with a title (what Bukkit.createInventory returns).
// setItem stores a copy; getItem returns the stored stack itself (changes to it show in the inventory, like the server).
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;

public class StandinInventory implements Inventory {
    private final InventoryHolder holder;
    private final ItemStack[] items;
    private final String title;
    final List<HumanEntity> viewers = new ArrayList<>();

    public StandinInventory(InventoryHolder holder, int size, String title) {
        this(holder, size, title, true);
        if (size < 9 || size > 54 || size % 9 != 0) throw new IllegalArgumentException("Size for custom inventory must be a multiple of 9 between 9 and 54 slots (got " + size + ")");
    }

    StandinInventory(InventoryHolder holder, int size, String title, boolean unchecked) {
        this.holder = holder;
        this.items = new ItemStack[size];
        this.title = title;
    }

    /** Stand-in only: the title it was created with (an open view shows it). */
    public String getTitle() { return title; }

    /** Slots addItem/removeItem/first work on (a player's: the 36 storage slots). */
    int storageSize() { return items.length; }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int i) { return items[i]; }
    @Override public void setItem(int i, ItemStack item) { items[i] = item == null || item.getType().isAir() ? null : item.clone(); }

    /** Fills similar stacks first, then empty slots; returns what did not fit by argument index. */
    @Override public HashMap<Integer, ItemStack> addItem(ItemStack... add) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int a = 0; a < add.length; a++) {
            ItemStack item = add[a];
            // A null argument fails here with a NullPointerException; the server rejects it with
            // an IllegalArgumentException instead.
            int amount = item.getAmount(), max = item.getMaxStackSize();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int i = 0; i < storageSize() && amount > 0; i++) {
                    ItemStack slot = items[i];
                    if (pass == 0 && slot != null && slot.isSimilar(item) && slot.getAmount() < max) {
                        int moved = Math.min(amount, max - slot.getAmount());
                        slot.setAmount(slot.getAmount() + moved);
                        amount -= moved;
                    } else if (pass == 1 && slot == null) {
                        ItemStack put = item.clone();
                        put.setAmount(Math.min(amount, max));
                        items[i] = put;
                        amount -= put.getAmount();
                    }
                }
            }
            if (amount > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(amount);
                left.put(a, rest);
            }
        }
        return left;
    }

    @Override public ItemStack[] getContents() { return Arrays.copyOf(items, items.length); }

    @Override public Iterator<ItemStack> iterator() { return Arrays.asList(getContents()).iterator(); }
}
