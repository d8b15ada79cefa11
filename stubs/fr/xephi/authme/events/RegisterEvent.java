/* Stand-in for AuthMe's RegisterEvent, which no registry serves: a Bukkit event that carries its player. */
package fr.xephi.authme.events;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class RegisterEvent extends Event {

    private final Player player;

    public RegisterEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
