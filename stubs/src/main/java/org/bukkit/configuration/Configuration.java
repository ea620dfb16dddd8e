// Stand-in for the Bukkit API (stubs/): a root configuration section with defaults and options.
package org.bukkit.configuration;

import org.bukkit.configuration.file.FileConfigurationOptions;

public class Configuration extends ConfigurationSection {
    private final FileConfigurationOptions options = new FileConfigurationOptions();
    private Configuration defaults;

    public Configuration() {
        super(null, "");
    }

    public Configuration getDefaults() {
        return defaults;
    }

    public void setDefaults(Configuration defaults) {
        this.defaults = defaults;
    }

    public FileConfigurationOptions options() {
        return options;
    }
}
