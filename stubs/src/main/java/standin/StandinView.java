// Stand-in server (not the real server): an open inventory view: top inventory, then the player's 27 main and 9 hotbar slots.
package standin;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * Raw slots past the top map first to player slots 9 to 35, then to hotbar slots 0 to 8; with a
 * 27-slot top, raw 54 is slot 0.
 */
public class StandinView implements InventoryView {
    private final Inventory top;
    private final StandinPlayer player;
    private final String title;

    public StandinView(Inventory top, StandinPlayer player, String title) { this.top = top; this.player = player; this.title = title; }

    @Override public Inventory getTopInventory() { return top; }
    @Override public Inventory getBottomInventory() { return player.getInventory(); }
    @Override public HumanEntity getPlayer() { return player; }
    @Override public String getTitle() { return title; }
    @Override public int countSlots() { return top.getSize() + 36; }

    @Override public Inventory getInventory(int raw) {
        if (raw < 0 || raw >= countSlots()) return null;
        return raw < top.getSize() ? top : getBottomInventory();
    }

    /** Raw view slot to the slot of the inventory it falls in. */
    @Override public int convertSlot(int raw) {
        if (raw < top.getSize()) return raw;
        int i = raw - top.getSize();
        return i < 27 ? i + 9 : i - 27;
    }

    @Override public ItemStack getItem(int raw) {
        Inventory inv = getInventory(raw);
        return inv == null ? null : inv.getItem(convertSlot(raw));
    }

    @Override public void setItem(int raw, ItemStack item) {
        Inventory inv = getInventory(raw);
        if (inv != null) inv.setItem(convertSlot(raw), item);
    }

    @Override public ItemStack getCursor() { return player.cursor; }
    @Override public void setCursor(ItemStack item) { player.cursor = item == null || item.getType().isAir() ? null : item; }
}
