// Stand-in server (not the real server): an armor stand; a hit that is not cancelled breaks it (not a marker).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;

public class StandinArmorStand extends StandinLivingEntity implements ArmorStand {
    private boolean visible = true, marker;

    public StandinArmorStand(Location location) { super(EntityType.ARMOR_STAND, location); }

    @Override public double getHeight() { return marker ? 0 : 1.975; }
    @Override public void setVisible(boolean flag) { visible = flag; }
    @Override public void setMarker(boolean flag) { marker = flag; }

    @Override protected void applyDamage(double amount) { if (!marker) remove(); }
}
