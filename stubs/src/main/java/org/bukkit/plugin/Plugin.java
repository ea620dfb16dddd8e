// Stand-in for the Bukkit API (stubs/): a loaded plug-in; JavaPlugin implements it.
package org.bukkit.plugin;

import java.io.File;
import java.io.InputStream;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;

public interface Plugin {
    String getName();

    File getDataFolder();

    Logger getLogger();

    FileConfiguration getConfig();

    void reloadConfig();

    void saveConfig();

    void saveResource(String path, boolean replace);

    InputStream getResource(String path);
}
