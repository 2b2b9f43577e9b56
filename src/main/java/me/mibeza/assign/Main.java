/*
 * Enables the plug-in: stores itself for getInstance, writes the default config if absent, then
 * attaches the assign command executor and the event listener.
 */
package me.mibeza.assign;

import me.mibeza.assign.commands.AssignCMD;
import me.mibeza.assign.listeners.AssignListener;

import org.bukkit.plugin.java.JavaPlugin;

public class Main extends JavaPlugin {
    private static Main instance;

    public static Main getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        instance = this;
        saveDefaultConfig();
        getCommand("assign").setExecutor(new AssignCMD());
        getServer().getPluginManager().registerEvents(new AssignListener(), this);
    }
}
