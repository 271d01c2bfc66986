// Stand-in server (not the real server): a player head's meta; the owner is kept as the OfflinePlayer given (no textures).
package standin;

import java.util.Objects;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Two heads compare and hash equal when their owners' UUIDs match, whatever the names; the owner's
 * name shows only in toString.
 */
public class StandinSkullMeta extends StandinItemMeta implements SkullMeta {
    private OfflinePlayer owner;

    @Override public boolean isEmpty() { return super.isEmpty() && owner == null; }
    @Override public boolean setOwningPlayer(OfflinePlayer player) { owner = player; return true; }
    @Override public StandinSkullMeta clone() { return (StandinSkullMeta) super.clone(); }

    @Override public boolean equals(Object o) {
        return super.equals(o) && Objects.equals(owner == null ? null : owner.getUniqueId(), ((StandinSkullMeta) o).owner == null ? null : ((StandinSkullMeta) o).owner.getUniqueId());
    }

    @Override public int hashCode() { return super.hashCode() * 31 + (owner == null ? 0 : owner.getUniqueId().hashCode()); }
    @Override public String toString() { return "skull" + super.toString() + "{owner=" + (owner == null ? null : owner.getName()) + "}"; }
}
