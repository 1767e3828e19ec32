/*
 * End-to-end tests of registration, login, password change, saved sessions and concurrent storage,
 * each driving a test server through console lines and awaiting the message a player is told.
 * Helpers from ServerTestBase pass the captcha first, so every auth flow here starts at the
 * register or login prompt.
 */
package com.elrevex.voidcaptcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import com.elrevex.voidcaptcha.auth.AuthUser;
import com.elrevex.voidcaptcha.auth.YamlAuthStorage;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer.StandinPlayer;

class AuthTest extends ServerTestBase {

    /**
     * The spot every authenticated player is expected at, in the format the test server's location
     * prints.
     */
    private static final String MAIN_WORLD_SPOT = "world 0.5 65.0 0.5 yaw 0.0 pitch 0.0";

    @Test
    void registeringInChatRefusesBadPasswordsThenSendsThePlayerToTheMainWorld() throws Exception {
        // Bob is registered first so that visibility between two authenticated players can be
        // checked at the end.
        StandinPlayer bob = register("Bob", "10.0.0.2", "secret1");
        StandinPlayer alice = passCaptcha("Alice", "10.0.0.1");
        // A chat password is typed twice: run sends the first entry without waiting, and chat
        // sends the repeat and waits for the reply.
        run("chat Alice abc");
        chat(alice, "abc", "Password is too short!");
        run("chat Alice secret1");
        chat(alice, "secret2", "Passwords do not match!");
        run("chat Alice secret1");
        chat(alice, "secret1", "Authentication successful!");

        assertEquals(MAIN_WORLD_SPOT, alice.location.toString());
        assertTrue(alice.inventory.items.isEmpty());
        assertEquals(0.2f, alice.walkSpeed);
        assertFalse(alice.flying || alice.allowFlight);
        assertTrue(alice.canSee(bob) && bob.canSee(alice));
        // users.yml is written on another thread, so the test waits for it, then checks that only
        // the hash was stored.
        await(() -> users().contains("username: Alice"));
        assertFalse(users().contains("secret1"));
    }

    @Test
    void usersSavedAtTheSameMomentAreAllKept() {
        YamlAuthStorage storage = new YamlAuthStorage(plugin);
        List<UUID> ids = Stream.generate(UUID::randomUUID).limit(100).toList();
        // A hundred saves start together and are joined before reloading, so a lost write shows up
        // as a null load.
        CompletableFuture.allOf(ids.stream()
                .map(id -> storage.saveUser(new AuthUser(id, "p", "salt:hash", "10.0.0.1", 0L, 0L)))
                .toArray(CompletableFuture[]::new)).join();
        YamlAuthStorage reloaded = new YamlAuthStorage(plugin);
        ids.forEach(id -> assertNotNull(reloaded.loadUser(id).join()));
    }

    @Test
    void registerCommandNeedsTheRepeatAndChecksTheLength() throws Exception {
        StandinPlayer alice = passCaptcha("Alice", "10.0.0.1");
        // With the repeat required, one argument makes the command return false and the server
        // replies with the usage line.
        chat(alice, "/register secret1", "/register <password> <repeat password>");
        String tooLong = "x".repeat(33);
        // 33 characters is over the length limit.
        chat(alice, "/register " + tooLong + " " + tooLong, "Password is too long!");
        chat(alice, "/register secret1 secret1", "Authentication successful!");
    }

    @Test
    void loginSaysTheAttemptsLeftThenLetsThePlayerIn() throws Exception {
        register("Alice", "10.0.0.1", "secret1");
        run("quit Alice");
        StandinPlayer alice = passCaptcha("Alice", "10.0.0.2");
        // The attempt count starts at five, so one wrong password leaves four.
        chat(alice, "wrong1", "Wrong password! 4 attempts left!");
        chat(alice, "/login secret1", "Authentication successful!");
        assertEquals(MAIN_WORLD_SPOT, alice.location.toString());
    }

    @Test
    void theLastWrongPasswordAndTheLoginTimeoutKick() throws Exception {
        register("Alice", "10.0.0.1", "secret1");
        run("quit Alice");
        StandinPlayer alice = passCaptcha("Alice", "10.0.0.2");
        for (int i = 1; i <= 4; i++) {
            chat(alice, "wrong" + i, "Wrong password! " + (5 - i) + " attempts left!");
        }
        // The fifth wrong password kicks; run is used because the kick, not a message, is awaited.
        run("chat Alice wrong5");
        await(() -> !alice.online);
        assertEquals("Too many login attempts!", alice.kickReason);

        passCaptcha("Alice", "10.0.0.3");
        // 60 * 20 = 1200 ticks, one minute without a password, ends in the login timeout kick.
        ticks(60 * 20);
        assertEquals("Login timeout!", alice.kickReason);
    }

    @Test
    void changedPasswordIsTheOnlyOneThatWorksAtTheNextLogin() throws Exception {
        StandinPlayer alice = register("Alice", "10.0.0.1", "secret1");
        // The change flow asks for the old password, then the new one and its repeat, each by
        // chat.
        chat(alice, "/changepassword", "Please type your old password in chat:");
        chat(alice, "nope", "Wrong password!");
        run("chat Alice secret1");
        run("chat Alice newpass");
        chat(alice, "newpass", "Password changed successfully!");

        run("quit Alice");
        passCaptcha("Alice", "10.0.0.2");
        chat(alice, "secret1", "Wrong password! 4 attempts left!");
        chat(alice, "newpass", "Authentication successful!");
    }

    @Test
    void aFullSessionSkipsEverythingFromTheSameIpOnly() throws Exception {
        StandinPlayer alice = register("Alice", "10.0.0.1", "secret1");
        run("give Alice diamond");
        run("quit Alice");
        // Same IP as the saved session: the player lands in the main world with the diamond, and
        // no captcha session is opened.
        run("join Alice 10.0.0.1");
        ticks(3);
        assertEquals(MAIN_WORLD_SPOT, alice.location.toString());
        assertEquals(List.of(Material.DIAMOND), alice.inventory.items.stream().map(i -> i.getType()).toList());
        assertFalse(plugin.getCaptchaManager().hasActiveSession(alice.id));

        run("quit Alice");
        // A different IP gets the captcha again.
        joinCaptcha("Alice", "10.0.0.2");
    }

    @Test
    void aSolvedCaptchaIsNotAskedAgainBeforeTheLogin() throws Exception {
        StandinPlayer alice = passCaptcha("Alice", "10.0.0.1");
        run("quit Alice");
        // Only the captcha was solved, so rejoining from the same IP skips the captcha but still
        // holds the player at walk speed 0 until registration.
        run("join Alice 10.0.0.1");
        await(() -> told(alice, "Register") && plugin.getAuthManager().isAuthenticating(alice.id));
        assertFalse(plugin.getCaptchaManager().hasActiveSession(alice.id));
        assertFalse(told(alice, "Type the code shown on the map in chat."));
        assertEquals(0f, alice.walkSpeed);
        run("chat Alice secret1");
        chat(alice, "secret1", "Authentication successful!");
    }

    @Test
    void withAuthenticationOffTheCaptchaLeadsStraightToTheMainWorld() throws Exception {
        // With authentication off, the correct code alone ends in the success message and the main
        // world.
        plugin.getConfig().set("authentication.enabled", false);
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.1");
        chat(alice, code(alice), "Authentication successful!");
        assertEquals(MAIN_WORLD_SPOT, alice.location.toString());
        assertFalse(told(alice, "Register"));
    }
}
