// Stand-in server (not the real server): an item's display name and lore, kept byte-exact (section-sign colour codes included).
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

public class StandinItemMeta implements ItemMeta {
    private String displayName;
    private List<String> lore;

    /** The kind of meta the server makes for a material (a SkullMeta for player heads). */
    public static ItemMeta forType(Material type) {
        // Only player heads get a special kind of meta here; the server also gives other materials
        // their own kinds, such as PotionMeta for potions.
        return type == Material.PLAYER_HEAD || type == Material.PLAYER_WALL_HEAD ? new StandinSkullMeta() : new StandinItemMeta();
    }

    /** A copy of meta in the kind the material needs (name and lore carried over). */
    public static ItemMeta convert(ItemMeta meta, Material type) {
        ItemMeta fresh = forType(type);
        if (fresh.getClass() == meta.getClass()) return meta.clone();
        StandinItemMeta m = (StandinItemMeta) fresh;
        m.displayName = meta.hasDisplayName() ? meta.getDisplayName() : null;
        m.lore = meta.getLore();
        return m;
    }

    public boolean isEmpty() { return displayName == null && lore == null; }

    @Override public boolean hasDisplayName() { return displayName != null; }
    @Override public String getDisplayName() { return displayName == null ? "" : displayName; }
    @Override public void setDisplayName(String name) { displayName = name == null || name.isEmpty() ? null : name; }
    @Override public boolean hasLore() { return lore != null; }
    @Override public List<String> getLore() { return lore == null ? null : new ArrayList<>(lore); }
    @Override public void setLore(List<String> lines) { lore = lines == null || lines.isEmpty() ? null : new ArrayList<>(lines); }

    @Override public StandinItemMeta clone() {
        try {
            StandinItemMeta m = (StandinItemMeta) super.clone();
            m.lore = lore == null ? null : new ArrayList<>(lore);
            return m;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }

    @Override public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && Objects.equals(displayName, ((StandinItemMeta) o).displayName) && Objects.equals(lore, ((StandinItemMeta) o).lore);
    }

    @Override public int hashCode() { return Objects.hash(displayName, lore); }
    @Override public String toString() { return "meta{name=" + displayName + ",lore=" + lore + "}"; }
}
