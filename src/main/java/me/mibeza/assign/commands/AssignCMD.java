/*
 * Handles the /assign command, which turns assignation mode on or off and pairs players into
 * assigned fights. A pair is either two named online players or a random pair drawn, after a
 * delay, from eligible survival players. Pairings live in static shared state: a list of every
 * assigned player's UUID, and a two-way map from each player to their opponent, both read and
 * trimmed by the listener. Each successful pairing records both map directions before calling
 * Start to notify the two players and the server. Turning the mode off clears both collections.
 */
package me.mibeza.assign.commands;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import me.mibeza.assign.Main;
import me.mibeza.assign.listeners.AssignListener;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.GameMode;
import org.bukkit.OfflinePlayer;
import org.bukkit.Sound;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class AssignCMD implements CommandExecutor {
    /**
     * Global on/off switch; roulette, disabling and two-name pairing refuse to act while it is
     * false, and every listener handler returns early.
     */
    private static boolean assignating = false;
    /**
     * UUIDs of every currently assigned player, checked to reject pairing anyone who is already in
     * a fight.
     */
    private static ArrayList<UUID> AssignFight = new ArrayList<UUID>();
    /**
     * Each assigned player's UUID maps to their opponent's, stored in both directions so either
     * side can look up the other.
     */
    private static Map<UUID,UUID> assignedFights = new HashMap();
    /**
     * Roulette candidates; public and never cleared here, so players added by earlier roulette
     * calls stay until they go offline and are pruned in the delayed task.
     */
    public static List<Player> all = new ArrayList<Player>();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Non-player senders such as the console get no reply, since every reply is sent to a
        // Player.
        if (!(sender instanceof Player)) {
            return true;
        }

        final Player player = (Player) sender;

        if(args.length == 0){
            player.sendMessage("§7§m-----------------------------------------------");
            player.sendMessage("§cPlease use§7:");
            player.sendMessage(" §c/assign <true/false> §7- To enable or disable assignations.");
            player.sendMessage(" §c/assign roulette §7- To make a Random assignation.");
            player.sendMessage(" §c/assign <player1> <player2> §7- To make a FFA assignation.");
            player.sendMessage("§7§m-----------------------------------------------");
            return true;
        }
        // One argument selects a subcommand; any other single word falls to the usage text.
        if (args.length == 1) {
            switch (args[0]) {
                case "roulette":
                    if (assignating == false) {
                        player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.DisableNoAssign")));
                        return true;
                    }
                    // A candidate must lack the configured staff permission, be in survival, and
                    // stand in either the configured UHC world or the deathmatch world; the
                    // contains check keeps a player from being listed twice across repeated calls.
                    for(Player players : Bukkit.getServer().getOnlinePlayers()){
                        if(!players.hasPermission(Main.getInstance().getConfig().getString("Events.Roulette.staffpermission")) && players.getGameMode().equals(GameMode.SURVIVAL) && (players.getWorld().equals(Bukkit.getWorld(Main.getInstance().getConfig().getString("Events.Roulette.uhcworld"))) || players.getWorld().equals(Bukkit.getWorld(Main.getInstance().getConfig().getString("Events.Roulette.deathmatchworld"))))){
                            if(!all.contains(players)) {
                                all.add(players);
                            }
                        }
                    }
                    // The pick runs 100 ticks later, about five seconds at the normal 20 ticks per
                    // second, so online status is checked at that moment rather than when the
                    // command was typed.
                    new BukkitRunnable() {
                        public void run() {
                            // Candidates who went offline leave the list, and with none left
                            // this run assigns nobody. The two picks are independent, so the two
                            // indexes can be equal.
                            AssignCMD.all.removeIf(candidate -> !candidate.isOnline());
                            if (AssignCMD.all.isEmpty()) {
                                return;
                            }
                            int firstIndex = new Random().nextInt(AssignCMD.all.size());
                            int secondIndex = new Random().nextInt(AssignCMD.all.size());
                            Player firstPick = AssignCMD.all.get(firstIndex);
                            Player secondPick = AssignCMD.all.get(secondIndex);
                            // If either pick is already assigned or both picks are the same
                            // player, the run ends without a pairing and is not retried; with
                            // three candidates, drawing index 1 twice gives no fight.
                            if (!AssignCMD.AssignFight.contains(firstPick.getUniqueId()) && !AssignCMD.AssignFight.contains(secondPick.getUniqueId()) && !firstPick.getName().equalsIgnoreCase(secondPick.getName())) {
                                // Here secondPick fills <player1> and firstPick fills <player2>, the
                                // reverse of the pick order.
                                player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.AssignedFight").replace("<player1>", secondPick.getName()).replace("<player2>", firstPick.getName())));
                                AssignCMD.AssignFight.add(secondPick.getUniqueId());
                                AssignCMD.AssignFight.add(firstPick.getUniqueId());
                                AssignCMD.assignedFights.put(secondPick.getUniqueId(), firstPick.getUniqueId());
                                AssignCMD.assignedFights.put(firstPick.getUniqueId(), secondPick.getUniqueId());
                                AssignCMD.this.Start(secondPick.getUniqueId(), firstPick.getUniqueId());
                            }
                        }
                    }.runTaskLater(Main.getInstance(), 100L);
                    break;
                // Enabling leaves existing pairings in place; only disabling clears them.
                case "true":
                    setAssignating(true);
                    player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.EnableAssign")));
                    break;
                case "false":
                    // Disabling while already off replies with the same message as a roulette
                    // attempt while off and changes nothing.
                    if (assignating == false){
                        player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.DisableNoAssign")));
                        return true;
                    }
                    setAssignating(false);
                    // Clearing both collections ends every current pairing, so no player starts
                    // with an opponent when the mode is enabled again.
                    AssignFight.clear();
                    assignedFights.clear();
                    player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.DisableAssign")));
                    break;
                default:
                    player.sendMessage("§7§m-----------------------------------------------");
                    player.sendMessage("§cPlease use§7:");
                    player.sendMessage(" §c/assign <true/false> §7- To enable or disable assignations.");
                    player.sendMessage(" §c/assign roulette §7- To make a Random assignation.");
                    player.sendMessage(" §c/assign <player1> <player2> §7- To make a FFA assignation.");
                    player.sendMessage("§7§m-----------------------------------------------");
                    break;
            }
            return true;
        }
        // This check comes before the argument count, so while the mode is enabled, three or more
        // arguments pass it and then do nothing.
        if (assignating == false){
            player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.EnableAssignError")));
            return true;
        }
        if(args.length == 2){
            // Both names are looked up as offline players and must then be online, so an unknown
            // name ends here with the offline message.
            OfflinePlayer offlinePlayer1 = Bukkit.getOfflinePlayer(args[0]);
            OfflinePlayer offlinePlayer2 = Bukkit.getOfflinePlayer(args[1]);
            if(!offlinePlayer1.isOnline() || !offlinePlayer2.isOnline()){
                player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.AssignationsOffline")));
                return true;
            }
            // As in roulette, a player is never paired with themselves.
            if (offlinePlayer1.getName().equalsIgnoreCase(offlinePlayer2.getName())) {
                return true;
            }
            // Each player is checked separately so the message names whoever is already in a
            // fight, the first player if both are.
            if (AssignFight.contains(offlinePlayer1.getUniqueId())) {
                player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.AlreadyAssigned").replace("<player>",offlinePlayer1.getName())));
                return true;
            }
            if (AssignFight.contains(offlinePlayer2.getUniqueId())) {
                player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.AlreadyAssigned").replace("<player>",offlinePlayer2.getName())));
                return true;
            }
            // Both players go into the list and into both map directions, which the listener's
            // partner lookups depend on.
            player.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.AssignedFight").replace("<player1>", offlinePlayer1.getName()).replace("<player2>", offlinePlayer2.getName())));
            AssignFight.add(offlinePlayer1.getUniqueId());
            AssignFight.add(offlinePlayer2.getUniqueId());
            assignedFights.put(offlinePlayer1.getUniqueId(), offlinePlayer2.getUniqueId());
            assignedFights.put(offlinePlayer2.getUniqueId(), offlinePlayer1.getUniqueId());
            Start(offlinePlayer1.getUniqueId(),offlinePlayer2.getUniqueId());
        }
        return true;
    }
    /**
     * Announces a new pairing: an optional sound for both players, a server-wide broadcast, then a
     * private message to each naming the other. Players are looked up by UUID, and both callers
     * have just confirmed that the two players are online.
     */
    public void Start(UUID uuid1, UUID uuid2){
        Player player1 = Bukkit.getPlayer(uuid1);
        Player player2 = Bukkit.getPlayer(uuid2);
        if (Main.getInstance().getConfig().getBoolean("Events.AssignSound.State")){
            // The sound name comes from config through Sound.valueOf, which throws
            // IllegalArgumentException for a name that is not a Sound constant; volume 1 and pitch
            // 0 are fixed.
            player1.playSound(player1.getLocation(), Sound.valueOf(Main.getInstance().getConfig().getString("Events.AssignSound.Sound")),1,0);
            player2.playSound(player2.getLocation(), Sound.valueOf(Main.getInstance().getConfig().getString("Events.AssignSound.Sound")),1,0);
        }
        // The broadcast fills <value1> and <value2>, while the private messages fill <player>;
        // colours are converted directly here with the same '&' rule that translate uses.
        Bukkit.broadcastMessage(ChatColor.translateAlternateColorCodes('&', Main.getInstance().getConfig().getString("Messages.assignation").replace("<value1>", player1.getName()).replace("<value2>", player2.getName())));
        player1.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.AssignedFight2").replace("<player>", player2.getName())));
        player2.sendMessage(AssignListener.translate(Main.getInstance().getConfig().getString("Messages.AssignedFight2").replace("<player>", player1.getName())));
    }
    public static boolean isAssignating() {
        return assignating;
    }

    public static void setAssignating(boolean assignating) {
        AssignCMD.assignating = assignating;
    }

    /**
     * Returns the live list, not a copy; the listener removes entries from it when a fight ends.
     */
    public static ArrayList<UUID> getAssignFight() {
        return AssignFight;
    }

    public static Map<UUID, UUID> getAssignedFights() {
        return assignedFights;
    }
}
