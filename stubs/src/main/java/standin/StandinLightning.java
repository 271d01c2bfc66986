// Stand-in server (not the real server): a lightning effect; it is over as soon as it is struck (never listed).
package standin;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LightningStrike;

public class StandinLightning extends StandinEntity implements LightningStrike {
    public StandinLightning(Location location) { super(EntityType.LIGHTNING_BOLT, location, UUID.randomUUID()); }

    @Override boolean listedInWorld() { return false; }
}
