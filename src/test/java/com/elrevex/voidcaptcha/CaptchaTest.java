/*
 * Tests the captcha stage on a test server: the freeze and map on join, wrong and right answers,
 * the kicks for too many tries and for the timeout, inventory restore on quit, the actions held
 * back from unverified players, and who can see whom.
 */
package com.elrevex.voidcaptcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elrevex.voidcaptcha.auth.AuthState;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.junit.jupiter.api.Test;
import standin.ConsoleServer.StandinPlayer;

class CaptchaTest extends ServerTestBase {

    @Test
    void aNewPlayerIsFrozenInTheVoidWorldWithTheCodeOnAMap() throws Exception {
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.1");

        assertEquals("captcha", alice.location.getWorld().getName());
        assertEquals(0f, alice.walkSpeed);
        assertEquals(0f, alice.flySpeed);
        // Flying with both speeds at 0 keeps the player hovering in place.
        assertTrue(alice.flying);
        assertEquals(List.of(Material.FILLED_MAP), alice.inventory.items.stream().map(i -> i.getType()).toList());
        assertEquals(AuthState.CAPTCHA_PENDING, plugin.getAuthManager().getState(alice));
        // 5 is the default captcha.code-length.
        assertEquals(5, code(alice).length());
        assertTrue(told(alice, "Type the code shown on the map in chat."));

        run("map Alice");
        // The map command writes what the player's map shows to a PNG in the test directory.
        BufferedImage map = ImageIO.read(new File(dir, "Alice-map.png"));
        int dark = 0;
        for (int x = 0; x < 128; x++) {
            for (int y = 0; y < 128; y++) {
                // The low byte of the RGB value is the blue channel; below 128 counts as dark on
                // the white background, and more than 100 such pixels means text was drawn.
                dark += (map.getRGB(x, y) & 0xff) < 128 ? 1 : 0;
            }
        }
        assertTrue(dark > 100, "the code is drawn");
    }

    @Test
    void aWrongCodeSaysTheTriesLeftAndTheRightOneOpensTheRegisterPrompt() throws Exception {
        StandinPlayer bob = register("Bob", "10.0.0.9", "secret1");
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.1");
        String code = code(alice);

        chat(alice, "WRONG", "Wrong code! 2 tries left.");
        // Lower case is accepted, and a correct answer from a new player leads to the register
        // prompt.
        chat(alice, code.toLowerCase(), "Register");
        String sessions = Files.readString(new File(dir, "plugins/VoidCaptcha/sessions.yml").toPath());
        // sessions.yml now records a session that covers only the captcha.
        assertTrue(sessions.contains("captchaOnly: true"));
        // Bob never sees the code or the wrong answer, since captcha chat is cancelled.
        assertFalse(bob.messages.stream().anyMatch(m -> m.contains(code) || m.contains("WRONG")));
    }

    @Test
    void tooManyWrongCodesOrNoAnswerInTimeKick() throws Exception {
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.1");
        for (int i = 0; i < 3; i++) {
            run("chat Alice nope");
        }
        await(() -> !alice.online);
        assertEquals("Too many wrong captcha answers!", alice.kickReason);

        StandinPlayer bob = joinCaptcha("Bob", "10.0.0.2");
        // 1198 ticks is just under the default 60 seconds; two more reach the 1200-tick timeout.
        ticks(60 * 20 - 2);
        assertTrue(bob.online);
        ticks(2);
        assertEquals("You did not solve the captcha in time!", bob.kickReason);
    }

    @Test
    void quittingDuringTheCaptchaPutsTheInventoryBack() throws Exception {
        register("Alice", "10.0.0.1", "secret1");
        run("give Alice diamond");
        run("quit Alice");
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.2");
        run("quit Alice");
        // The diamond from before the captcha is back after quitting mid-captcha, and the session
        // is gone.
        assertEquals(List.of(Material.DIAMOND), alice.inventory.items.stream().map(i -> i.getType()).toList());
        assertFalse(plugin.getCaptchaManager().hasActiveSession(alice.id));
    }

    @Test
    void unverifiedPlayersAreHeldBack() throws Exception {
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.1");
        run("chat Alice /changepassword");
        run("damage Alice");
        run("drop Alice");
        run("tp Alice world");
        // A second join with a name already online is refused, as the log line shows.
        run("join Alice 10.0.0.7");
        assertTrue(logged("PlayerCommandPreprocessEvent cancelled"));
        assertTrue(logged("EntityDamageEvent cancelled"));
        assertTrue(logged("PlayerDropItemEvent cancelled"));
        assertEquals(Material.FILLED_MAP, alice.inventory.getItemInMainHand().getType());
        assertEquals("captcha", alice.location.getWorld().getName());
        assertTrue(logged("Alice refused: This player is already online."));

        run("op Alice");
        // Even as an operator, Alice cannot change a password before logging in.
        chat(alice, "/changepassword", "You must be logged in to change your password!");
    }

    @Test
    void captchaPlayersAndTheOthersDoNotSeeEachOther() throws Exception {
        StandinPlayer bob = register("Bob", "10.0.0.2", "secret1");
        StandinPlayer alice = joinCaptcha("Alice", "10.0.0.1");
        StandinPlayer carl = joinCaptcha("Carl", "10.0.0.3");
        run("join Dave 10.0.0.4");
        StandinPlayer dave = player("Dave");
        for (StandinPlayer other : List.of(bob, carl, dave)) {
            assertFalse(alice.canSee(other) || other.canSee(alice), other.name);
        }

        // Carl finishes while Alice is still in the captcha: he then sees Bob but still not Alice.
        chat(carl, code(carl), "Register");
        run("chat Carl secret2");
        chat(carl, "secret2", "Authentication successful!");
        assertTrue(carl.canSee(bob) && bob.canSee(carl));
        assertFalse(carl.canSee(alice) || alice.canSee(carl));
    }
}
