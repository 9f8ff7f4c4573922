/*
 * Gives the chat tests an XMPP server port, starting at most one local prosody per JVM on demand.
 * A port already set in the xmpp.port system property wins; otherwise port() fills in the stubs
 * config template, launches prosody with its output in a per-port folder, and polls until it
 * accepts connections. It then records the port in that property, so every later call reuses the
 * same server.
 */
package com.zalritra.chat;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's prosody XMPP server for the chat tests: the one already named by -Dxmpp.port, else one
 * started here on 127.0.0.1 at a free port, with the project's config (stubs/prosody) and its data
 * under target/, stopped when the JVM ends.
 */
final class Prosody {

    static final String DOMAIN = "localhost";

    private Prosody() {
    }

    /**
     * Synchronized so two tests asking at once cannot both miss the property and start two
     * servers.
     */
    static synchronized int port() throws Exception {
        String running = System.getProperty("xmpp.port");
        if (running != null) {
            return Integer.parseInt(running);
        }
        int port;
        // Binding to port 0 lets the OS choose a free port. The socket closes right away, so
        // prosody can bind it a moment later.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Absolute, because this path is written into the config for prosody to use no matter
        // where it runs from.
        File dir = new File("target/prosody-" + port).getAbsoluteFile();
        new File(dir, "data").mkdirs();
        String config = new String(Files.readAllBytes(new File("stubs/prosody/prosody.cfg.lua").toPath()), StandardCharsets.UTF_8)
                .replace("@PORT@", String.valueOf(port)).replace("@DIR@", dir.getPath());
        File configFile = new File(dir, "prosody.cfg.lua");
        Files.write(configFile.toPath(), config.getBytes(StandardCharsets.UTF_8));
        // The -F flag keeps prosody in the foreground, so this Process is the server itself, the
        // one destroyed at JVM exit and checked with isAlive.
        Process process = new ProcessBuilder("prosody", "--config", configFile.getPath(), "-F")
                .redirectErrorStream(true).redirectOutput(new File(dir, "console.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Allows 15 s in total: each try connects with a 200 ms timeout and then sleeps 100 ms
        // before the next.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
                break;
            } catch (Exception notYet) {
                // A dead process fails at once instead of waiting out the whole deadline; the
                // folder named in the message holds console.log.
                if (!process.isAlive() || System.currentTimeMillis() > end) {
                    throw new IllegalStateException("prosody did not start; see " + dir);
                }
                Thread.sleep(100);
            }
        }
        // Set only once the server answers, so a failed start is retried by the next call instead
        // of being cached.
        System.setProperty("xmpp.port", String.valueOf(port));
        return port;
    }
}
