/*
 * Stops the whole proxy through the plugin's proxy handle; the constructor refuses a null plugin.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

public class ShutdownUtils {

    private final Main main;

    public ShutdownUtils(Main main) {
        if ((this.main = main) == null) {
            throw new NullPointerException("ShutdownUtils class failed to load!");
        }
    }

    public void shutdown() {
        main.getProxy().stop();
    }
}
