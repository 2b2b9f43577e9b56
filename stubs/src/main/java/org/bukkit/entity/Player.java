// Stand-in for the Bukkit API.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.ItemStack;
import org.bukkit.projectiles.ProjectileSource;

public interface Player extends Entity, CommandSender, OfflinePlayer, ProjectileSource {
    boolean hasPermission(String name);

    boolean isOp();

    GameMode getGameMode();

    ItemStack getItemInHand();

    Player getKiller();

    void playSound(Location location, Sound sound, float volume, float pitch);
}
