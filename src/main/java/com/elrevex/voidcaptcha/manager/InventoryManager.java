package com.elrevex.voidcaptcha.manager;

import com.elrevex.voidcaptcha.captcha.CaptchaSession;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/**
 * Keeps a player's inventory while the captcha holds it, and puts it back afterwards.
 */
public final class InventoryManager {

    private static final Map<UUID, ItemStack[]> savedInventories = new HashMap<>();

    private InventoryManager() {
    }

    public static void savePlayerState(Player player) {
        savedInventories.put(player.getUniqueId(), player.getInventory().getContents());
    }

    public static void clearPlayerInventory(Player player) {
        player.getInventory().clear();
    }

    /**
     * Puts back what was saved and forgets it. Does nothing where nothing was saved.
     */
    public static void restorePlayerState(Player player) {
        ItemStack[] contents = savedInventories.remove(player.getUniqueId());
        if (contents != null) {
            player.getInventory().setContents(contents);
        }
    }

    /**
     * The form called at quit while a captcha session is open: the same saved state goes back.
     */
    public static void restorePlayerState(Player player, CaptchaSession session) {
        restorePlayerState(player);
    }
}
