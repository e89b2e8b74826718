// Stand-in server (stubs/): runs the stand-in server in the current folder, reading console lines.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Loads plugins/*.jar, enables them, hands standard-input lines to the main thread until "stop" or
 * end of input; the next line is read while the tasks a line started still run.
 */
public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws IOException {
        System.setOut(new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8));
        StandInServer server = StandInServer.start(new File(System.getProperty("user.dir")));
        server.loadPlugins();
        server.enablePlugins();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.strip().equalsIgnoreCase("stop"); ) {
            try {
                server.runOnMain(line);
            } catch (RuntimeException e) {
                server.getLogger().warning(e.getMessage());
            }
        }
        server.stop();
        System.exit(0);
    }
}
