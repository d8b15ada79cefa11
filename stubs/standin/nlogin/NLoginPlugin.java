/* Stand-in for the nLogin plugin on BungeeCord: a plugin named nLogin that does nothing, so that
 * AntiVPN sees it loaded. The stand-in proxy fires nLogin's events on `login` and `register`. */
package standin.nlogin;

import net.md_5.bungee.api.plugin.Plugin;

public class NLoginPlugin extends Plugin {
}
