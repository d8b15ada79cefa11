/*
 * Hands runnables to the proxy scheduler's asynchronous pool under the plugin's name; the
 * constructor refuses a null plugin.
 */
package cord.chronantivpn.hu.utils;

import cord.chronantivpn.hu.Main;

public class TaskUtils {

    private final Main main;

    public TaskUtils(Main main) {
        if ((this.main = main) == null) {
            throw new NullPointerException("TaskUtils class failed to load!");
        }
    }

    public void runTaskAsynchronously(Runnable runnable) {
        main.getProxy().getScheduler().runAsync(main, runnable);
    }
}
