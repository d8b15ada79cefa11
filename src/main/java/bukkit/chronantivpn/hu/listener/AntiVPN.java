/*
 * Starts the anti-VPN check chain in KickMethods for every player who joins.
 */
package bukkit.chronantivpn.hu.listener;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.kick.KickMethods;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

public class AntiVPN implements Listener {

    private final KickMethods kickMethods;

    public AntiVPN(Main main) {
        // KickMethods must already be built on main, so this listener is created after it.
        if (main == null
                || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    /**
     * Runs once the player has joined, so the player is removed through a kick.
     */
    @EventHandler
    public void onServerJoinEvent(PlayerJoinEvent event) {
        Player user = event.getPlayer();
        // Returns at once, because the lookups run asynchronously and any kick arrives on a later
        // tick.
        kickMethods.handleCheckAntiVPN(user);
    }
}
