/*
 * Drives the plugin through the console server. After enable its three YAML files must exist, and
 * a bare /login and /register must answer with their usage lines; a user registered before stop
 * must still be known after a fresh server enables the plugin on the same folder.
 */
package com.elrevex.voidcaptcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;
import standin.ConsoleServer;
import standin.ConsoleServer.StandinPlayer;

class StartTest extends ServerTestBase {

    @Test
    void enableWritesItsFilesAndSetsTheCommands() throws Exception {
        File data = new File(dir, "plugins/VoidCaptcha");
        for (String file : new String[] {"config.yml", "users.yml", "sessions.yml"}) {
            assertTrue(new File(data, file).isFile(), file);
        }
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.1");
        chat(alice, "/login", "/login <password>");
        chat(alice, "/register", "/register <password> <repeat password>");
        // command gives false only on stop, after onDisable has run.
        assertFalse(server.command("stop"));
    }

    @Test
    void usersAndSessionsSurviveARestart() throws Exception {
        register("Alice", "10.0.0.1", "secret1");
        await(() -> users().contains("username: Alice"));
        run("quit Alice");
        run("stop");

        server = new ConsoleServer(dir, new PrintStream(log, true));
        plugin = (VoidCaptcha) server.enable(getClass().getClassLoader());
        run("join Alice 10.0.0.1");
        StandinPlayer alice = player("Alice");
        ticks(3);
        assertEquals("world 0.5 65.0 0.5 yaw 0.0 pitch 0.0", alice.location.toString());
        assertFalse(plugin.getCaptchaManager().hasActiveSession(alice.id));

        run("quit Alice");
        passCaptcha("Alice", "10.0.0.2");
        assertTrue(told(alice, "Login"));
    }
}
