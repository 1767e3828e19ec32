/*
 * Plugin entry point: on enable it writes the default config if absent, builds the four managers
 * and the join listener, registers nine event listeners and routes /login, /register and
 * /changepassword to one AuthCommand. Listeners and commands reach the shared managers through the
 * getters here, so the managers must exist before any listener is registered. On disable it closes
 * the auth manager and then saves sessions.
 */
package com.elrevex.voidcaptcha;

import com.elrevex.voidcaptcha.auth.AuthManager;
import com.elrevex.voidcaptcha.captcha.CaptchaManager;
import com.elrevex.voidcaptcha.command.AuthCommand;
import com.elrevex.voidcaptcha.listener.AsyncPlayerPreLoginListener;
import com.elrevex.voidcaptcha.listener.ChatListener;
import com.elrevex.voidcaptcha.listener.CommandListener;
import com.elrevex.voidcaptcha.listener.CommandPreprocessListener;
import com.elrevex.voidcaptcha.listener.EntityDamageListener;
import com.elrevex.voidcaptcha.listener.JoinListener;
import com.elrevex.voidcaptcha.listener.PlayerDropItemListener;
import com.elrevex.voidcaptcha.listener.QuitListener;
import com.elrevex.voidcaptcha.listener.WorldChangeListener;
import com.elrevex.voidcaptcha.manager.VisibilityManager;
import com.elrevex.voidcaptcha.session.SessionManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class VoidCaptcha extends JavaPlugin {

    private SessionManager sessionManager;
    private VisibilityManager visibilityManager;
    private AuthManager authManager;
    private CaptchaManager captchaManager;
    private JoinListener joinListener;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        // Managers are built before any listener or command, since those receive this plugin and
        // read the managers through the getters.
        sessionManager = new SessionManager(this);
        visibilityManager = new VisibilityManager(this);
        authManager = new AuthManager(this);
        captchaManager = new CaptchaManager(this);
        // The join listener is kept in a field so other classes can get the same registered
        // instance through getJoinListener.
        joinListener = new JoinListener(this);

        List<Listener> listeners = List.of(joinListener, new QuitListener(this), new ChatListener(this),
                new CommandListener(this), new CommandPreprocessListener(this), new EntityDamageListener(this),
                new PlayerDropItemListener(this), new WorldChangeListener(this),
                new AsyncPlayerPreLoginListener(this));
        for (Listener listener : listeners) {
            Bukkit.getPluginManager().registerEvents(listener, this);
        }

        AuthCommand authCommand = new AuthCommand(this);
        for (String command : List.of("login", "register", "changepassword")) {
            // getCommand returns null for a name missing from plugin.yml, so each of these three
            // must be declared there.
            getCommand(command).setExecutor(authCommand);
        }
    }

    @Override
    public void onDisable() {
        // The null checks cover a disable that follows an onEnable which failed before these
        // fields were set.
        if (authManager != null) {
            authManager.close();
        }
        if (sessionManager != null) {
            sessionManager.saveSessions();
        }
    }

    public AuthManager getAuthManager() {
        return authManager;
    }

    public CaptchaManager getCaptchaManager() {
        return captchaManager;
    }

    public SessionManager getSessionManager() {
        return sessionManager;
    }

    public VisibilityManager getVisibilityManager() {
        return visibilityManager;
    }

    public JoinListener getJoinListener() {
        return joinListener;
    }

    public String getCaptchaWorldName() {
        return getConfig().getString("captcha-world", "captcha");
    }
}
