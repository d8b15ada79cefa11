/* Stand-in for AuthMe's LoginEvent, which no registry serves: a Bukkit event that carries its player. */
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class LoginEvent extends PlayerEvent {

    public LoginEvent(Player player) {
        super(player);
    }
}
