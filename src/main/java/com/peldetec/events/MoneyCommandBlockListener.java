package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.i18n.LanguageManager;

import java.util.Locale;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

/**
 * While the Peldetec money is kept inside the plugin worlds, other plug-ins' money commands are
 * refused there, so players do not mix the two balances up.
 */
public class MoneyCommandBlockListener implements Listener {
    private static final Set<String> MONEY_COMMANDS = Set.of("money", "balance", "bal", "pay", "eco");

    private final StealPeldetecPlugin plugin;

    public MoneyCommandBlockListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this listener before other listeners on the same event, so the money
     * command is refused before any of them act on it. Commands already cancelled elsewhere are
     * skipped.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // Commands stay allowed when the money is shared between worlds, or when the player is
        // outside the plugin worlds.
        if (plugin.isPeldetecMoneySharedBetweenWorlds() || !plugin.isPluginWorld(player)) return;

        // "/essentials:bal 10" -> "bal": the label without slash, arguments or plug-in prefix.
        String label = event.getMessage().substring(1).trim().split("\\s+", 2)[0].toLowerCase(Locale.ROOT);
        // With no colon, indexOf gives -1, so the label is kept whole. "essentials:bal" becomes
        // "bal".
        label = label.substring(label.indexOf(':') + 1);
        if (!MONEY_COMMANDS.contains(label)) return;

        event.setCancelled(true);
        player.sendMessage(LanguageManager.translateCurrent("§cEsse comando de dinheiro esta bloqueado neste mundo."));
        player.sendMessage(LanguageManager.translateCurrent("§7Aqui o dinheiro e o do DK Peldetec: ele fica interno e nao sai dos mundos do plugin."));
    }
}
