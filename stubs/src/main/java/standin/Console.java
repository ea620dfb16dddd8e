// Stand-in for the server (stubs/): the console start, java -jar stubs/target/bukkit-standin.jar target/KitsCratesPlus.jar.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;

/** Loads the plug-in jar with the current directory as the server's, then runs standard input line by line until stop or its end. */
public final class Console {
    private Console() {
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("Usage: java -jar bukkit-standin.jar PLUGIN.jar");
            System.exit(2);
        }
        URLClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Console.class.getClassLoader());
        StandInServer server = new StandInServer(new File("."), System.out);
        server.load(loader);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.strip().equals("stop"); line = in.readLine()) {
            server.runLine(line);
        }
        server.stop();
        System.exit(0);
    }
}
