/* Stand-in for nLogin's LoginEvent, which no registry serves: a Bukkit event that carries its player. */
package com.nickuc.login.api.event.bukkit.auth;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class LoginEvent extends Event {

    private final Player player;

    public LoginEvent(Player player) {
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
