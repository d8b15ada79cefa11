/*
 * Hooks the proxy's post-login event and hands each player who finishes logging in to KickMethods
 * for screening. The constructor refuses to build without a KickMethods from main.
 */
package cord.chronantivpn.hu.listener;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.kick.KickMethods;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PostLoginEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

public class AntiVPN implements Listener {

    private final KickMethods kickMethods;

    public AntiVPN(Main main) {
        if (main == null
                || (kickMethods = main.getKickMethods()) == null) {
            throw new NullPointerException("AntiVPN class failed to load!");
        }
    }

    /**
     * Fires after login completes, so the player is already connected when the checks disconnect
     * them.
     */
    @EventHandler
    public void onServerJoinEvent(PostLoginEvent event) {
        ProxiedPlayer user = event.getPlayer();
        kickMethods.handleCheckAntiVPN(user);
    }
}
