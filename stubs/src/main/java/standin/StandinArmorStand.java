// Stand-in server (not the real server): an armor stand; a hit that is not cancelled breaks it (not a marker).
package standin;

import org.bukkit.Location;
import org.bukkit.entity.ArmorStand;
import org.bukkit.entity.EntityType;
import org.bukkit.util.EulerAngle;

public class StandinArmorStand extends StandinLivingEntity implements ArmorStand {
    private boolean visible = true, marker, small, basePlate = true, arms;
    private EulerAngle headPose = EulerAngle.ZERO;

    public StandinArmorStand(Location location) { super(EntityType.ARMOR_STAND, location); }

    @Override public double getHeight() { return marker ? 0 : small ? 0.9875 : 1.975; }
    @Override public boolean isVisible() { return visible; }
    @Override public void setVisible(boolean flag) { visible = flag; }
    @Override public boolean isMarker() { return marker; }
    @Override public void setMarker(boolean flag) { marker = flag; }
    @Override public boolean isSmall() { return small; }
    @Override public void setSmall(boolean flag) { small = flag; }
    @Override public boolean hasBasePlate() { return basePlate; }
    @Override public void setBasePlate(boolean flag) { basePlate = flag; }
    @Override public boolean hasArms() { return arms; }
    @Override public void setArms(boolean flag) { arms = flag; }
    @Override public EulerAngle getHeadPose() { return headPose; }
    @Override public void setHeadPose(EulerAngle pose) { headPose = pose; }

    @Override protected void applyDamage(double amount) { if (!marker) remove(); }
}
