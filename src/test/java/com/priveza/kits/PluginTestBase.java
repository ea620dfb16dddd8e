package com.priveza.kits;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Each test starts the plug-in on the stand-in server in a fresh folder, as the console start does,
 * and drives it with console lines.
 */
public abstract class PluginTestBase {

    @TempDir
    protected File dir;
    protected StandInServer server;
    protected KitsCratesPlusPlugin plugin;

    @BeforeEach
    void startServer() {
        server = StandInServer.start(dir, getClass().getClassLoader());
        plugin = (KitsCratesPlusPlugin) server.plugin();
        server.output();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /** Runs console lines and returns what they printed, particles left out. */
    protected List<String> run(String... lines) {
        return server.run(lines).stream().filter(l -> !l.contains(" particle ")).toList();
    }

    /** The printed text joined, for contains checks. */
    protected String text(String... lines) {
        return String.join("\n", run(lines));
    }
}
