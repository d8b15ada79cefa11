/*
 * Runs the anti-VPN check once per authentication. When the auth plugin reports a login or a
 * registration, the player is passed to KickMethods.handleCheckAntiVPN and recorded in a
 * concurrent set, so a later auth event for the same player skips the check. Leaving a backend
 * server removes the player from the set, which lets the next auth event run the check again.
 */
package cord.chronantivpn.hu.authfixer;

import com.nickuc.login.api.event.bungee.auth.LoginEvent;
import com.nickuc.login.api.event.bungee.auth.RegisterEvent;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ServerDisconnectEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class NickucAuthFixer implements Listener {

    private final KickMethods kickMethods;
    private final Set<ProxiedPlayer> authentications;

    public NickucAuthFixer(final Main main) {
        // The fields are assigned inside the condition. A null Main or a null KickMethods throws
        // before the set is created.
        if (main != null
                && (this.kickMethods = main.getKickMethods()) != null) {
            this.authentications = ConcurrentHashMap.newKeySet();
        } else {
            throw new NullPointerException("NickucAuthFixer class failed to load!");
        }
    }

    @EventHandler
    public void onLogin(final LoginEvent event) {
        final ProxiedPlayer user = event.getPlayer();
        if (!this.authentications.contains(user)) {
            this.kickMethods.handleCheckAntiVPN(user);
            this.authentications.add(user);
        }
    }

    @EventHandler
    public void onRegister(final RegisterEvent event) {
        final ProxiedPlayer user = event.getPlayer();
        if (!this.authentications.contains(user)) {
            this.kickMethods.handleCheckAntiVPN(user);
            this.authentications.add(user);
        }
    }

    @EventHandler
    public void onQuit(final ServerDisconnectEvent event) {
        final ProxiedPlayer user = event.getPlayer();
        this.authentications.remove(user);
    }
}
