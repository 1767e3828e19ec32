package com.elrevex.voidcaptcha;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import standin.ConsoleServer;
import standin.ConsoleServer.StandinPlayer;

/**
 * Starts the stand-in server with the plugin, as the console does, and acts for players by console lines.
 */
abstract class ServerTestBase {

    @TempDir
    File dir;
    ConsoleServer server;
    VoidCaptcha plugin;
    /** What the console printed. */
    final ByteArrayOutputStream log = new ByteArrayOutputStream();

    @BeforeEach
    void start() throws Exception {
        server = new ConsoleServer(dir, new PrintStream(log, true));
        plugin = (VoidCaptcha) server.enable(getClass().getClassLoader());
    }

    void run(String line) {
        server.command(line);
    }

    StandinPlayer player(String name) {
        return (StandinPlayer) Bukkit.getPlayerExact(name);
    }

    /** Ticks until done holds; storage answers on other threads. */
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            server.tick();
            Thread.sleep(1);
        }
        assertTrue(done.getAsBoolean());
    }

    void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /** users.yml, which the storage writes on another thread. */
    String users() {
        try {
            return Files.readString(new File(dir, "plugins/VoidCaptcha/users.yml").toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    boolean logged(String line) {
        return log.toString().contains(line + System.lineSeparator());
    }

    boolean told(StandinPlayer player, String message) {
        return player.messages.contains(message);
    }

    StandinPlayer joinCaptcha(String name, String ip) throws InterruptedException {
        run("join " + name + " " + ip);
        StandinPlayer player = player(name);
        await(() -> plugin.getCaptchaManager().hasActiveSession(player.id));
        return player;
    }

    String code(StandinPlayer player) {
        return plugin.getCaptchaManager().getSession(player.id).getCode();
    }

    /** Joins, solves the captcha and waits for the register or login prompt. */
    StandinPlayer passCaptcha(String name, String ip) throws InterruptedException {
        StandinPlayer player = joinCaptcha(name, ip);
        run("chat " + name + " " + code(player).toLowerCase());
        await(() -> plugin.getAuthManager().isAuthenticating(player.id));
        return player;
    }

    /** Types a line in chat and waits until the player is told the message. */
    void chat(StandinPlayer player, String text, String expected) throws InterruptedException {
        run("chat " + player.name + " " + text);
        await(() -> told(player, expected));
    }

    StandinPlayer register(String name, String ip, String password) throws InterruptedException {
        StandinPlayer player = passCaptcha(name, ip);
        run("chat " + name + " " + password);
        chat(player, password, "Authentication successful!");
        return player;
    }
}
