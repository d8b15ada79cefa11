/*
 * Runs one anti-VPN check per player per session once they log in or register through the AuthMe
 * events. Both auth handlers check and then add to the authentications set, so whichever event
 * fires first triggers KickMethods and the other is skipped. The quit handler removes the player
 * so the next session is checked again.
 */
package bukkit.chronantivpn.hu.authfixer;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;

import fr.xephi.authme.events.LoginEvent;
import fr.xephi.authme.events.RegisterEvent;

import java.util.HashSet;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class AuthMeFixer implements Listener {

    private final KickMethods kickMethods;
    // Players already checked after logging in or registering; cleared on quit
    private final Set<Player> authentications;

    public AuthMeFixer(Main main) {
        // Assigning the final field inside the condition sets it only when main exists; a missing
        // Main or KickMethods stops construction rather than failing later inside a handler.
        if (main == null || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("AuthMeFixer class failed to load!");
        }

        this.authentications = new HashSet<>();
    }

    @EventHandler
    public void onLogin(LoginEvent event) {
        Player user = event.getPlayer();

        if (!authentications.contains(user)) {
            kickMethods.handleCheckAntiVPN(user);
            // Marking happens after the check returns, so an exception from handleCheckAntiVPN
            // leaves the player unmarked.
            authentications.add(user);
        }
    }

    @EventHandler
    public void onRegister(RegisterEvent event) {
        Player user = event.getPlayer();

        if (!authentications.contains(user)) {
            kickMethods.handleCheckAntiVPN(user);
            authentications.add(user);
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player user = event.getPlayer();

        authentications.remove(user);
    }
}
