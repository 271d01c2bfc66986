// Stand-in for the Paper/Bukkit server API (not the real server): a lightning bolt (effect-only here).
package org.bukkit.entity;

public interface LightningStrike extends Entity {
}
