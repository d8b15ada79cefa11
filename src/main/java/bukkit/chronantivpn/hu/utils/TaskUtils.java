/*
 * Gives the plugin one place to schedule work, and both entry points go through run, so a failing
 * task is handled the same way on either thread.
 */
package bukkit.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;

/**
 * Runs tasks on the server scheduler. A task that throws is reported, and stops the server when
 * Run-task-error.Server-shutdown is on.
 */
public class TaskUtils {

    private final Main main;

    public TaskUtils(Main main) {
        if ((this.main = main) == null) {
            throw new NullPointerException("TaskUtils class failed to load!");
        }
    }

    public void runTaskAsynchronously(Runnable runnable) {
        main.getServer().getScheduler().runTaskAsynchronously(main, () -> run(runnable));
    }

    public void runTaskSynchronously(Runnable runnable) {
        // Runs on the main thread at a later server tick. Callbacks that touch players come back
        // through here.
        main.getServer().getScheduler().runTask(main, () -> run(runnable));
    }

    private void run(Runnable runnable) {
        try {
            runnable.run();
        } catch (RuntimeException ex) {
            ConsoleUtils.sendError("&cError! &cA task of the plugin failed: &5" + ex);
            ex.printStackTrace();
            // Boolean.TRUE.equals treats a null flag as off.
            if (Boolean.TRUE.equals(CacheConf.ServerShutdown)) {
                main.getServer().shutdown();
            }
        }
    }
}
