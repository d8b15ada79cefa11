/*
 * A fresh server starts before each test, and the tests check which thread plugin work runs on.
 * callback with true is expected on the server's main thread and with false on the caller's
 * thread; a task that throws stops the server only while CacheConf.ServerShutdown is on.
 */
package bukkit.chronantivpn.hu;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import testsupport.Support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** What the Bukkit half does differently from the BungeeCord half: its threads. */
class BukkitThreadsTest {

    @TempDir
    Path folder;
    Bukkit bukkit;

    @BeforeEach
    void start() throws Exception {
        bukkit = new Bukkit(folder);
    }

    @AfterEach
    void stop() {
        // ServerShutdown is a static field shared by every test in the JVM, so it is set back to
        // false before the next test starts.
        CacheConf.ServerShutdown = false;
        bukkit.server.shutdown();
    }

    @Test
    void callbackRunsOnTheMainThreadOnlyWhenAsked() throws Exception {
        CompletableFuture<String> synchronous = new CompletableFuture<>();
        CompletableFuture<String> direct = new CompletableFuture<>();

        // Each callback completes its future with the name of the thread it ran on; the ten-second
        // gets fail the test instead of hanging it.
        bukkit.main.getRandomUtils().callback(value -> synchronous.complete(Thread.currentThread().getName()), 1, true);
        bukkit.main.getRandomUtils().callback(value -> direct.complete(Thread.currentThread().getName()), 1, false);

        assertEquals("Server thread", synchronous.get(10, TimeUnit.SECONDS));
        assertEquals(Thread.currentThread().getName(), direct.get(10, TimeUnit.SECONDS));
    }

    @Test
    void aThrowingTaskStopsTheServerOnlyWithServerShutdownOn() {
        // With the flag off, an asynchronous throw must leave the server running after half a
        // second.
        CacheConf.ServerShutdown = false;
        bukkit.main.getTaskUtils().runTaskAsynchronously(() -> {
            throw new IllegalStateException("first");
        });
        Support.pause(500);
        assertFalse(bukkit.server.isStopped());

        // With the flag on, a synchronous throw must stop the server; await polls until isStopped
        // turns true.
        CacheConf.ServerShutdown = true;
        bukkit.main.getTaskUtils().runTaskSynchronously(() -> {
            throw new IllegalStateException("second");
        });
        Support.await("the server to stop", bukkit.server::isStopped);
        assertTrue(bukkit.server.isStopped());
    }
}
