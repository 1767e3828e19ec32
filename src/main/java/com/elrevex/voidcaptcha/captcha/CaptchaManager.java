/*
 * Runs the captcha step: startCaptcha draws a random code, stores it per player UUID, marks the
 * player CAPTCHA_PENDING, puts a map showing the code in the main hand and schedules a timeout
 * kick. handleAnswer, fed from chat, either marks the session solved, cancels the timeout, records
 * a captcha-passed session and hands the player to the auth manager, or counts a wrong answer and
 * kicks once the tries run out. removeSession drops the entry and cancels its timeout.
 */
package com.elrevex.voidcaptcha.captcha;

import com.elrevex.voidcaptcha.VoidCaptcha;
import com.elrevex.voidcaptcha.auth.AuthState;
import com.elrevex.voidcaptcha.util.MessageUtil;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.MapMeta;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;

/**
 * Gives each player a random code on a map and checks the answer typed in chat.
 */
public class CaptchaManager {

    /** Letters and digits that cannot be mistaken for one another (no 0/O, 1/I/L). */
    private static final String CODE_CHARACTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";

    private final VoidCaptcha plugin;
    /**
     * Keyed by player UUID; entries stay after a solve with solved set, and leave the map only
     * through removeSession.
     */
    private final Map<UUID, CaptchaSession> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public CaptchaManager(VoidCaptcha plugin) {
        this.plugin = plugin;
    }

    public void startCaptcha(Player player) {
        // Each character is drawn independently from the 31-character set, so the default length 5
        // gives 31^5 possible codes.
        int length = plugin.getConfig().getInt("captcha.code-length", 5);
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < length; i++) {
            code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        }
        CaptchaSession session = new CaptchaSession(code.toString());
        sessions.put(player.getUniqueId(), session);
        plugin.getAuthManager().setState(player, AuthState.CAPTCHA_PENDING);

        MapView view = Bukkit.createMap(player.getWorld());
        // Removes the default renderers so only the code is drawn, not the world terrain.
        view.getRenderers().forEach(view::removeRenderer);
        view.addRenderer(new CodeRenderer(session.getCode()));
        ItemStack map = new ItemStack(Material.FILLED_MAP);
        MapMeta meta = (MapMeta) map.getItemMeta();
        meta.setMapView(view);
        map.setItemMeta(meta);
        player.getInventory().setItemInMainHand(map);
        player.sendMessage(MessageUtil.color("&eType the code shown on the map in chat."));

        long timeoutSeconds = plugin.getConfig().getLong("captcha.timeout-seconds", 60L);
        // Bukkit delays are in ticks at 20 per second, so the default 60 seconds becomes 1200
        // ticks. The task id is kept so a solve or removeSession can cancel the kick.
        session.setTimeoutTaskId(Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                player.kick(MessageUtil.color("&cYou did not solve the captcha in time!"));
            }
        }, timeoutSeconds * 20L).getTaskId());
    }

    /**
     * Checks an answer typed in chat. The case of the letters does not matter.
     */
    public void handleAnswer(Player player, String answer) {
        CaptchaSession session = sessions.get(player.getUniqueId());
        // Answers after a solve, or from a player with no session, are ignored.
        if (session == null || session.isSolved()) {
            return;
        }

        // trim drops surrounding spaces and equalsIgnoreCase accepts lower case, so " abcde "
        // matches the code ABCDE.
        if (answer.trim().equalsIgnoreCase(session.getCode())) {
            session.setSolved(true);
            Bukkit.getScheduler().cancelTask(session.getTimeoutTaskId());
            String ip = player.getAddress().getAddress().getHostAddress();
            long minutes = plugin.getConfig().getLong("captcha.session-minutes", 30L);
            // Minutes to milliseconds: the default 30 gives 30 * 60 * 1000 = 1,800,000 ms.
            plugin.getSessionManager().createCaptchaPassedSession(player.getUniqueId(), ip, minutes * 60L * 1000L);
            player.sendMessage(MessageUtil.color("&aCaptcha solved!"));
            plugin.getAuthManager().onPlayerJoinAfterCaptcha(player);
            return;
        }

        // incrementWrongAnswers returns the new count: with the default max of 3, the first wrong
        // answer leaves 2 tries and the third leaves 0, which kicks.
        int triesLeft = plugin.getConfig().getInt("captcha.max-attempts", 3) - session.incrementWrongAnswers();
        if (triesLeft <= 0) {
            player.kick(MessageUtil.color("&cToo many wrong captcha answers!"));
        } else {
            player.sendMessage(MessageUtil.color("&cWrong code! " + triesLeft + " tries left."));
        }
    }

    public CaptchaSession getSession(UUID uuid) {
        return sessions.get(uuid);
    }

    public boolean hasActiveSession(UUID uuid) {
        return sessions.containsKey(uuid);
    }

    /**
     * Forgets the session and cancels its timeout.
     */
    public void removeSession(UUID uuid) {
        CaptchaSession session = sessions.remove(uuid);
        if (session != null) {
            Bukkit.getScheduler().cancelTask(session.getTimeoutTaskId());
        }
    }

    /**
     * Draws the code in black on white, as large as fits the 128x128 map.
     */
    private static class CodeRenderer extends MapRenderer {

        private final String code;

        CodeRenderer(String code) {
            this.code = code;
        }

        @Override
        public void render(MapView map, MapCanvas canvas, Player player) {
            BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setColor(Color.WHITE);
            graphics.fillRect(0, 0, 128, 128);
            graphics.setColor(Color.BLACK);
            // Font size is 180 divided by the code length, capped at 32: five characters give 36,
            // so 32; eight give 22.
            graphics.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(32, 180 / code.length())));
            int x = (128 - graphics.getFontMetrics().stringWidth(code)) / 2;
            // The baseline sits a third of the ascent below the middle row 64, which roughly
            // centres capital letters vertically.
            graphics.drawString(code, x, 64 + graphics.getFontMetrics().getAscent() / 3);
            graphics.dispose();
            canvas.drawImage(0, 0, image);
        }
    }
}
