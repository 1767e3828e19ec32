/*
 * Converts text with '&' colour codes into an Adventure Component, the type that sendMessage and
 * kick take here.
 */
package com.elrevex.voidcaptcha.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageUtil {

    private MessageUtil() {
    }

    /**
     * Turns '&' colour codes into a Component.
     */
    public static Component color(String text) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(text);
    }
}
