/*
 * Captures chat from players who are in the middle of a config edit or base setup and hands the
 * text to the matching manager instead of broadcasting it. The checks run in a fixed order
 * (pending peldetec edit, barrier preview height, then active setup session), and the first match
 * takes the message. Because AsyncPlayerChatEvent can fire off the main server thread, the message
 * is read first and each manager call is deferred to the server thread with runTask.
 */
package com.peldetec.events;

import com.peldetec.StealPeldetecPlugin;
import com.peldetec.base.BaseSetupSession;

import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.scheduler.BukkitRunnable;

public class ChatListener implements Listener {

    private final StealPeldetecPlugin plugin;

    public ChatListener(StealPeldetecPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // 1. Chat para edicao de configuracao de peldetec (checado primeiro)
        if (plugin.getPeldetecConfigManager().hasPendingEdit(uuid)) {
            // The event is cancelled here, in the chat thread, so the text never reaches other
            // players. Only the handling is deferred.
            event.setCancelled(true);
            String message = event.getMessage();
            new BukkitRunnable() {
                @Override
                public void run() {
                    plugin.getPeldetecConfigManager().handleChatInput(player, message);
                }
            }.runTask(plugin);
            return;
        }

        // 1.1 Entrada de altura para o preview da barreira.
        if (plugin.getBaseSetupManager().isWaitingPreviewHeightInput(uuid)) {
            event.setCancelled(true);
            String message = event.getMessage();
            new BukkitRunnable() {
                @Override
                public void run() {
                    plugin.getBaseSetupManager().handlePreviewHeightInput(player, message);
                }
            }.runTask(plugin);
            return;
        }

        // 2. Chat durante uma sessao de setup de base ativa
        if (plugin.getBaseSetupManager().hasActiveSession(uuid)) {
            BaseSetupSession session = plugin.getBaseSetupManager().getSession(uuid);
            String message = event.getMessage();

            // Permitir cancelar o setup
            if (message.equalsIgnoreCase("cancelar") || message.equalsIgnoreCase("cancel")) {
                event.setCancelled(true);
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        plugin.getBaseSetupManager().cancelSetup(player);
                    }
                }.runTask(plugin);
                return;
            }

            // Nome da base via chat
            if (session != null && session.getCurrentStep() == BaseSetupSession.Step.WAITING_NAME) {
                event.setCancelled(true);
                new BukkitRunnable() {
                    @Override
                    public void run() {
                        plugin.getBaseSetupManager().handleChatInput(player, message);
                    }
                }.runTask(plugin);
            }
        }
    }
}
