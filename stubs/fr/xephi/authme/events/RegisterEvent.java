/* Stand-in for AuthMe's RegisterEvent, which no registry serves: a Bukkit event that carries its player. */
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class RegisterEvent extends PlayerEvent {

    public RegisterEvent(Player player) {
        super(player);
    }
}
