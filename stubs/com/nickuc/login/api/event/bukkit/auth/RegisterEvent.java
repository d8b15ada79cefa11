/* Stand-in for nLogin's RegisterEvent, which no registry serves: a Bukkit event that carries its player. */
package com.nickuc.login.api.event.bukkit.auth;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class RegisterEvent extends PlayerEvent {

    public RegisterEvent(Player player) {
        super(player);
    }
}
