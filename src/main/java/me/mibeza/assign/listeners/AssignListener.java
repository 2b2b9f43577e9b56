/*
 * Enforces assigned fights while the mode is on. Melee hits and player-shot projectiles between
 * players go through only between partners, a kill ends the pairings of the players involved, and
 * fire or bucket use near other players is blocked for unassigned players. Every handler reads the
 * static list and map kept by the command class and returns at once while the mode is off. Also
 * provides translate, the '&' colour-code helper the command class uses for config messages.
 */
package me.mibeza.assign.listeners;

import me.mibeza.assign.Main;
import me.mibeza.assign.commands.AssignCMD;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerBucketEmptyEvent;
import org.bukkit.event.player.PlayerJoinEvent;

public class AssignListener implements Listener {

    /**
     * Converts '&'-prefixed colour codes in config text into chat colours.
     */
    public static String translate(String msj) {
        return ChatColor.translateAlternateColorCodes('&', msj);
    }
    /**
     * Runs at MONITOR priority yet still cancels events; only hits on players are considered, so
     * damage to other entities is untouched.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onEntityDamageByEntity(EntityDamageByEntityEvent event) {
        if (!AssignCMD.isAssignating()){
            return;
        }
        if (event.getEntity().getType() != EntityType.PLAYER){
            return;
        }
        if (event.getDamager() instanceof Player) {
            Player damager = (Player) event.getDamager();
            Player hitted = (Player) event.getEntity();

            // A melee hit passes only when both players are assigned and the victim is the
            // damager's mapped partner; with A paired to B, A hitting B returns here, while A
            // hitting C, or C hitting anyone, is cancelled.
            if(AssignCMD.getAssignFight().contains(damager.getUniqueId()) && AssignCMD.getAssignFight().contains(hitted.getUniqueId()) && hitted.getUniqueId().equals(AssignCMD.getAssignedFights().get(damager.getUniqueId()))){
                return;
            }
            else if(AssignCMD.getAssignedFights().get(damager.getUniqueId()) != null && Main.getInstance().getServer().getPlayer(AssignCMD.getAssignedFights().get(damager.getUniqueId())) != null) {
                damager.sendMessage(translate(Main.getInstance().getConfig().getString("Messages.DamageNoAssigned").replace("<assignedfight>", Main.getInstance().getServer().getPlayer(AssignCMD.getAssignedFights().get(damager.getUniqueId())).getName())));
                event.setCancelled(true);
            }
            damager.sendMessage(translate(Main.getInstance().getConfig().getString("Messages.NoDamage")));
            event.setCancelled(true);
        }
            // A Projectile is never a Player, so at most one of the two branches applies to a
            // given hit.
            if (event.getDamager() instanceof Projectile) {
                Projectile projectile = (Projectile) event.getDamager();

                // Projectiles without a player shooter, such as those from mobs or dispensers, are
                // left alone.
                if (!(projectile.getShooter() instanceof Player)) return;
                Player shooter = (Player) projectile.getShooter();
                Player target = (Player) event.getEntity();
                // Here both sides must have map entries, rather than list entries, and the target
                // must be the shooter's mapped partner.
                if(AssignCMD.getAssignedFights().containsKey(shooter.getUniqueId())&&AssignCMD.getAssignedFights().containsKey(target.getUniqueId())&&target.getUniqueId().equals(AssignCMD.getAssignedFights().get(shooter.getUniqueId()))){
                    return;
                }
                event.setCancelled(true);
                if(AssignCMD.getAssignedFights().get(shooter.getUniqueId()) != null && Main.getInstance().getServer().getPlayer(AssignCMD.getAssignedFights().get(shooter.getUniqueId())) != null) {
                    shooter.sendMessage(translate(Main.getInstance().getConfig().getString("Messages.DamageNoAssigned").replace("<assignedfight>", Main.getInstance().getServer().getPlayer(AssignCMD.getAssignedFights().get(shooter.getUniqueId())).getName())));
                    event.setCancelled(true);
                }
                event.setCancelled(true);
                shooter.sendMessage(translate(Main.getInstance().getConfig().getString("Messages.NoDamage")));
            }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onFinishAssignFight(PlayerDeathEvent e){
        if (!AssignCMD.isAssignating()){
            return;
        }
        // Deaths without a killing player do not end an assigned fight
        if (e.getEntity().getKiller() == null){
            return;
        }
        final Player player1 = e.getEntity().getPlayer();
        final Player player2 = e.getEntity().getKiller().getPlayer();
        // Only the dead player's own entries are removed; a partner who did not make the kill
        // keeps an entry that still points to the dead player.
        if(AssignCMD.getAssignedFights().containsKey(player1.getUniqueId())){
            AssignCMD.getAssignedFights().remove(player1.getUniqueId());
            AssignCMD.getAssignFight().remove(player1.getUniqueId());
            if (Main.getInstance().getConfig().getBoolean("Events.MessageLost")){
                player1.sendMessage(translate(Main.getInstance().getConfig().getString("Messages.AssignWinLost.lostassign").replace("<winner>",player2.getName())));
            }
        }
        // The killer takes the win branch whenever they have a pairing, even if the dead player
        // was not their partner: if B, paired with C, kills A, B's pairing is removed and B is
        // told of a win over A.
        if(AssignCMD.getAssignedFights().containsKey(player2.getUniqueId())){
            AssignCMD.getAssignedFights().remove(player2.getUniqueId());
            AssignCMD.getAssignFight().remove(player2.getUniqueId());
            if (Main.getInstance().getConfig().getBoolean("Events.MessageWin")){
                player2.sendMessage(translate(Main.getInstance().getConfig().getString("Messages.AssignWinLost.winassign").replace("<player>",player1.getName())));
            }
            if (Main.getInstance().getConfig().getBoolean("Events.BroadcastWin")) {
                // The broadcast goes to each online player in turn, with <winner> filled by the
                // killer and <lost> by the dead player.
                for(Player p2 : Bukkit.getServer().getOnlinePlayers()){
                    p2.sendMessage(translate(Main.getInstance().getConfig().getString("Messages.AssignWinLost.broadcastwin").replace("<winner>",player2.getName()).replace("<lost>",player1.getName())));
                }
            }
        }

    }
    @EventHandler
    public void onFirePlace(BlockPlaceEvent e){
        if (!AssignCMD.isAssignating()){
            return;
        }
        Location loc = e.getBlock().getLocation();
        // Fire counts when the placer holds flint and steel or the placed block is fire.
        if (e.getPlayer().getItemInHand().getType() == Material.FLINT_AND_STEEL || e.getBlock().getType() == Material.FIRE) {
            for (Player player2 : Main.getInstance().getServer().getOnlinePlayers()) {
                // An assigned placer returns on the first pass of the loop, so players with a
                // pairing may always place fire.
                if(AssignCMD.getAssignedFights().containsKey(e.getPlayer().getUniqueId())){
                    return;
                }
                else if (!e.getPlayer().getUniqueId().equals(AssignCMD.getAssignedFights().get(player2.getUniqueId())) && player2.getUniqueId() != e.getPlayer().getUniqueId()) {
                    // Placement is cancelled if any other non-partner stands within 4 blocks of
                    // the block on X and on Z and is at most 10 blocks above it, with no limit
                    // below; a player at dx 3, dz -4, dy -20 still blocks it.
                    if (player2.getLocation().getX() - loc.getX() <= 4 && player2.getLocation().getX() - loc.getX() >= -4) {
                        if (player2.getLocation().getZ() - loc.getZ() <= 4 && player2.getLocation().getZ() - loc.getZ() >= -4) {
                            if (player2.getLocation().getY() - loc.getY() <= 10) {
                                e.setCancelled(true);
                            }
                        }
                    }
                }
            }
        }
    }
    @EventHandler
    public void onJoin(PlayerJoinEvent e) {
        Player p = e.getPlayer();
        if (p.isOp()){
            p.sendMessage("[MineMexAssign] created by Devon");
            p.sendMessage("https://plugins.example/threads/412016/");
        }
    }

    @EventHandler
    public void onLavaPlace(PlayerBucketEmptyEvent e){
        if (!AssignCMD.isAssignating()){
            return;
        }
        Location loc = e.getBlockClicked().getLocation();
            // As with fire, an assigned player returns at once; otherwise a non-partner within 4
            // blocks on X and Z, and no more than 10 blocks above, cancels the emptying.
            for (Player player2 : Main.getInstance().getServer().getOnlinePlayers()) {
                if(AssignCMD.getAssignedFights().containsKey(e.getPlayer().getUniqueId())){
                    return;
                }
                else if (!e.getPlayer().getUniqueId().equals(AssignCMD.getAssignedFights().get(player2.getUniqueId())) && player2.getUniqueId() != e.getPlayer().getUniqueId()) {
                    if (player2.getLocation().getX() - loc.getX() <= 4 && player2.getLocation().getX() - loc.getX() >= -4) {
                        if (player2.getLocation().getZ() - loc.getZ() <= 4 && player2.getLocation().getZ() - loc.getZ() >= -4) {
                            if (player2.getLocation().getY() - loc.getY() <= 10) {
                                e.setCancelled(true);
                            }
                        }
                    }
                }
            }
        }
    }
