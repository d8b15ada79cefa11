/*
 * Listens for the com.nickuc.login login and register events and hands each player to KickMethods
 * for one anti-VPN check per session. The authentications set is shared by all three handlers:
 * either auth event checks and then marks the player, so a register followed by a login in one
 * session triggers only one check. Quitting clears the mark.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;

import com.nickuc.login.api.event.bukkit.auth.LoginEvent;
import com.nickuc.login.api.event.bukkit.auth.RegisterEvent;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class NickucAuthFixer implements Listener {

    private final KickMethods kickMethods;
    // Players already checked after logging in or registering; cleared on quit
    private final Set<Player> authentications;

    public NickucAuthFixer(Main main) {
        // kickMethods is assigned only after main passes the null test; a null Main or KickMethods
        // ends construction with an exception instead of a later failure in an event handler.
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("NickucAuthFixer class failed to load!");
        }

        this.authentications = new HashSet<>();
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        Player user = event.getPlayer();

        if (!authentications.contains(user)) {
            kickMethods.handleCheckAntiVPN(user);
            authentications.add(user);
        }
    }

    @EventHandler
    public void onRegister(RegisterEvent event) {
        Player user = event.getPlayer();

        if (!authentications.contains(user)) {
            kickMethods.handleCheckAntiVPN(user);
            // Added after the check so an exception thrown by the check leaves the player eligible
            // for another attempt.
            authentications.add(user);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player user = event.getPlayer();

        authentications.remove(user);
    }
}
