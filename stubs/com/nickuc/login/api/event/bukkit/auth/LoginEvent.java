/* Stand-in for nLogin's LoginEvent, which no registry serves: a Bukkit event that carries its player. */
package com.nickuc.login.api.event.bukkit.auth;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class LoginEvent extends PlayerEvent {

    public LoginEvent(Player player) {
        super(player);
    }
}
