/*
 * Bootstraps the plugin on enable and tears it down on disable. onEnable merges the config, copies
 * bundled resources and loads messages. It then builds the shared services and the kit and crate
 * managers, binds the four commands and registers the listeners. Kits and crates are loaded only
 * after that wiring is in place, and the ambient crate-block service starts last. onDisable shuts
 * down whichever services were created, and each one is null-checked first.
 */
package com.priveza.kits;

import com.priveza.kits.actions.ActionExecutor;
import com.priveza.kits.commands.CrateCommand;
import com.priveza.kits.commands.KcpCommand;
import com.priveza.kits.commands.KitCommand;
import com.priveza.kits.commands.KitsCommand;
import com.priveza.kits.cooldowns.YamlCooldownStore;
import com.priveza.kits.crates.CrateBlockAmbientService;
import com.priveza.kits.crates.CrateBlockListener;
import com.priveza.kits.crates.CrateItemListener;
import com.priveza.kits.crates.CrateManager;
import com.priveza.kits.crates.CrateRewardShowcaseService;
import com.priveza.kits.crates.YamlCrateRepository;
import com.priveza.kits.engine.LootRoller;
import com.priveza.kits.gui.GuiManager;
import com.priveza.kits.kits.FirstJoinKitListener;
import com.priveza.kits.kits.KitManager;
import com.priveza.kits.kits.KitMenuStore;
import com.priveza.kits.kits.YamlKitRepository;
import com.priveza.kits.prompts.ChatPromptService;
import com.priveza.kits.util.Messages;
import com.priveza.kits.util.Text;

import java.io.File;

import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.plugin.java.JavaPlugin;

public final class KitsCratesPlusPlugin extends JavaPlugin {

  private GuiManager guiManager;
  private LootRoller lootRoller;
  private Messages messages;
  private ChatPromptService prompts;
  private KitMenuStore kitMenuStore;
  private KitManager kitManager;
  private CrateManager crateManager;
  private CrateRewardShowcaseService showcaseService;
  private CrateItemListener crateItemListener;
  private CrateBlockListener crateBlockListener;
  private CrateBlockAmbientService crateBlockAmbientService;
  private NamespacedKey crateIdKey;

  @Override
  public void onEnable() {
    // This is sampled before saveDefaultConfig, which writes config.yml when it is absent;
    // checking afterwards would make every server look like an existing install.
    boolean existingInstall = getDataFolder().exists() && new File(getDataFolder(), "config.yml").exists();
    // Core
    saveDefaultConfig();
    reloadConfig();
    // Copying defaults and saving writes back any keys that are present in the bundled config but
    // missing from the server's file, so the engine and examples settings read below are present
    // in the file.
    getConfig().options().copyDefaults(true);
    saveConfig();

    Text.configureFromConfig(getConfig());

    // The examples flags are read from the config as merged just above.
    ensureExampleResources(existingInstall);

    messages = new Messages(this);
    messages.ensureDefault();
    messages.reload();

    prompts = new ChatPromptService(this, messages);
    ActionExecutor.init(this);

    // The same key instance goes to both CrateManager and CrateItemListener, so items are tagged
    // and recognised with an identical key.
    crateIdKey = new NamespacedKey("priveza", "crate_id");

    // The fallbacks of 10000 attempts and depth 1 apply only when the keys are absent from the
    // config.
    int maxAttempts = getConfig().getInt("engine.maxAttempts", 10000);
    int maxDepth = getConfig().getInt("engine.maxDepth", 1);

    lootRoller = new LootRoller(maxAttempts, maxDepth);
    guiManager = new GuiManager(this);
    showcaseService = new CrateRewardShowcaseService(this, messages);
    kitMenuStore = new KitMenuStore(new java.io.File(getDataFolder(), "data/kit-menu.yml"));

    // A single cooldown store is shared by the kit and crate managers, so both read and write the
    // same data/cooldowns.yml.
    YamlCooldownStore cooldownStore = new YamlCooldownStore(new File(getDataFolder(), "data/cooldowns.yml"));
    YamlKitRepository kitRepo = new YamlKitRepository(this);
    YamlCrateRepository crateRepo = new YamlCrateRepository(this);

    kitManager = new KitManager(this, kitRepo, cooldownStore, lootRoller, messages);
    crateManager = new CrateManager(this, crateRepo, guiManager, kitManager, cooldownStore, crateIdKey, messages, showcaseService);

    // Commands
    KitCommand kitCmd = new KitCommand(this, kitManager, guiManager, messages, prompts);
    CrateCommand crateCmd = new CrateCommand(this, crateManager, kitManager, guiManager, messages, prompts);

    // getCommand returns null for a command not declared in plugin.yml; logging a warning keeps
    // the rest of enabling going instead of throwing.
    if (getCommand("kit") != null) {
      getCommand("kit").setExecutor(kitCmd);
      getCommand("kit").setTabCompleter(kitCmd);
    } else {
      getLogger().warning("[KitsCratesPlus] Command '/kit' is missing from plugin.yml registration.");
    }
    if (getCommand("kits") != null) {
      getCommand("kits").setExecutor(new KitsCommand(this, messages, guiManager, kitManager));
    } else {
      getLogger().warning("[KitsCratesPlus] Command '/kits' is missing from plugin.yml registration.");
    }
    if (getCommand("kcp") != null) {
      getCommand("kcp").setExecutor(new KcpCommand(this, messages, guiManager));
    } else {
      getLogger().warning("[KitsCratesPlus] Command '/kcp' is missing from plugin.yml registration.");
    }

    if (getCommand("crate") != null) {
      getCommand("crate").setExecutor(crateCmd);
      getCommand("crate").setTabCompleter(crateCmd);
    } else {
      getLogger().warning("[KitsCratesPlus] Command '/crate' is missing from plugin.yml registration.");
    }

    // Listeners
    Bukkit.getPluginManager().registerEvents(guiManager, this);
    Bukkit.getPluginManager().registerEvents(prompts, this);
    prompts.registerCompatibilityHooks();
    Bukkit.getPluginManager().registerEvents(new FirstJoinKitListener(this, kitManager), this);
    Bukkit.getPluginManager().registerEvents(new CrateItemListener(this, crateManager, crateIdKey), this);
    crateBlockListener = new CrateBlockListener(this, crateManager, messages);
    Bukkit.getPluginManager().registerEvents(crateBlockListener, this);
    Bukkit.getPluginManager().registerEvents(showcaseService, this);

    // Load configs
    kitManager.reload();
    crateManager.reload();

    // Starting the ambient service after crateManager.reload means it begins with the crate
    // definitions already loaded.
    crateBlockAmbientService = new CrateBlockAmbientService(this, crateManager);
    crateBlockAmbientService.start();

    getLogger().info("[KitsCratesPlus] Enabled — test server: play.example");
  }

  @Override
  public void onDisable() {
    // Each field may still be null if onEnable threw before assigning it, so every shutdown is
    // guarded.
    if (guiManager != null) guiManager.shutdown();
    if (kitManager != null) kitManager.shutdown();
    if (showcaseService != null) showcaseService.shutdown();
    if (prompts != null) prompts.shutdown();
    if (crateBlockAmbientService != null) crateBlockAmbientService.shutdown();
  }

  public CrateManager crateManager() { return crateManager; }

  /**
   * Ensures the data folders exist, copies the core files and decides whether to copy the example
   * kits and crates. If regenerateMissingOnStartup is true, missing examples are always restored.
   * Otherwise they are copied only when the marker is absent, the install is fresh and
   * bootstrapOnFirstRun is true. An existing install without a marker gets no examples but does
   * get the marker.
   */
  private void ensureExampleResources(boolean existingInstall) {
    if (!getDataFolder().exists()) getDataFolder().mkdirs();
    File dataDir = new File(getDataFolder(), "data");
    if (!dataDir.exists()) dataDir.mkdirs();

    // Always-safe config/theme/data files.
    saveResourceIfMissing("data/kit-menu.yml");
    saveResourceIfMissing("theme-packs.yml");
    saveResourceIfMissing("messages.yml");
    // saveDefaultConfig has normally created this already, so this call is usually a no-op.
    saveResourceIfMissing("config.yml");

    boolean regenerateMissingExamples = getConfig().getBoolean("examples.regenerateMissingOnStartup", false);
    boolean bootstrapOnFirstRun = getConfig().getBoolean("examples.bootstrapOnFirstRun", true);
    File marker = new File(dataDir, ".examples_bootstrapped");
    boolean markerExists = marker.exists();
    boolean shouldBootstrapExamples = false;
    if (regenerateMissingExamples) {
      shouldBootstrapExamples = true;
    } else if (!markerExists) {
      // New install marker-gated bootstrap only.
      shouldBootstrapExamples = !existingInstall && bootstrapOnFirstRun;
    }

    if (shouldBootstrapExamples) {
      saveResourceIfMissing("kits/mega_example.yml");
      saveResourceIfMissing("kits/command_example.yml");
      saveResourceIfMissing("kits/effects_example.yml");
      saveResourceIfMissing("kits/container_example.yml");
      saveResourceIfMissing("crates/tier1_example.yml");
      saveResourceIfMissing("crates/tier3_example.yml");
      saveResourceIfMissing("crates/tier6_example.yml");
    }

    if (!markerExists) {
      // The marker is written whether or not examples were copied. A failure to create it is
      // ignored, and on the next start existingInstall is true, so examples still are not
      // bootstrapped unless regeneration is enabled.
      try { marker.createNewFile(); } catch (Exception ignored) {}
    }
  }

  /**
   * Copies a jar resource only when the target file is missing, creating parent folders first.
   * User-edited files are never overwritten, and the existence pre-check skips calling
   * saveResource for files already present.
   */
  private void saveResourceIfMissing(String pathInJar) {
    File out = new File(getDataFolder(), pathInJar);
    if (out.exists()) return;
    File parent = out.getParentFile();
    if (parent != null && !parent.exists()) parent.mkdirs();
    saveResource(pathInJar, false);
  }

  public org.bukkit.NamespacedKey getCrateIdKey() { return crateIdKey; }

  public ChatPromptService prompts() { return prompts; }

  public Messages messages() { return messages; }
  public KitMenuStore kitMenuStore() { return kitMenuStore; }
}
