/* Stand-in for nLogin's RegisterEvent, which no registry serves: a Bukkit event that carries its player. */
package com.nickuc.login.api.event.bukkit.auth;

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
