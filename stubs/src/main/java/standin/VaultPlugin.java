// Stand-in server (not the real server): the plug-in named "Vault" that registers the in-memory economy service.
package standin;

import net.milkbowl.vault.economy.Economy;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

public final class VaultPlugin extends JavaPlugin {
    private final StandinEconomy economy = new StandinEconomy();

    @Override
    public void onEnable() {
        // Registers its own in-memory economy, unlike real Vault, which only wraps other economy
        // plug-ins.
        getServer().getServicesManager().register(Economy.class, economy, this, ServicePriority.Normal);
    }

    public StandinEconomy economy() {
        return economy;
    }
}
