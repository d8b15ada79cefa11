/* Stand-in for nLogin's BungeeCord LoginEvent, which no registry serves: a proxy event that carries its player. */
package com.nickuc.login.api.event.bungee.auth;

import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

public class LoginEvent extends Event {

    private final ProxiedPlayer player;

    public LoginEvent(ProxiedPlayer player) {
        this.player = player;
    }

    public ProxiedPlayer getPlayer() {
        return player;
    }
}
