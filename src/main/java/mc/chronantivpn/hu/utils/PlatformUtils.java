/*
 * Lets shared code run on either Bukkit or the cord platform. The constructor takes the platform's
 * main object and a flag that is true for Bukkit. It pulls RandomUtils, TaskUtils and JsonFetcher
 * from that main object and sets the other platform's fields to null. Every method branches on the
 * flag and forwards to the matching helper, so the flag and the non-null fields must stay in step.
 * UpdateChecker uses it for URLs, connections, async tasks, error logging and callbacks.
 */
package mc.chronantivpn.hu.utils;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.fetcher.JsonFetcher;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;

public class PlatformUtils {
    /**
     * True selects Bukkit; the value is fixed for the object's lifetime.
     */
    private final boolean checkPlatform;
    private final Main bukkitMain;
    private final cord.chronantivpn.hu.Main cordMain;
    private final RandomUtils bukkitRandomUtils;
    private final cord.chronantivpn.hu.utils.RandomUtils cordRandomUtils;
    private final TaskUtils bukkitTaskUtils;
    private final cord.chronantivpn.hu.utils.TaskUtils cordTaskUtils;
    private final JsonFetcher bukkitJsonFetcher;
    private final cord.chronantivpn.hu.fetcher.JsonFetcher cordJsonFetcher;

    /**
     * Throws NullPointerException for a null main, ClassCastException when main does not match the
     * flag, and NullPointerException when a helper is missing. After it returns, every field of
     * the chosen platform is non-null.
     */
    public PlatformUtils(final Object main ,final boolean checkPlatform){

        if(main == null)
            throw new NullPointerException("PlatformUtils class failed to load!");
        this.checkPlatform = checkPlatform;

        if(checkPlatform){
            if (main instanceof Main) {
                this.bukkitMain = (Main) main;
            }else
                throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());

            // Reading the helpers here needs the platform main object to be fully set up before
            // this constructor runs.
            this.bukkitRandomUtils = bukkitMain.getRandomUtils();
            this.bukkitTaskUtils = bukkitMain.getTaskUtils();
            this.bukkitJsonFetcher = bukkitMain.getJsonFetcher();

            // Final fields must be assigned on every path, so the unused platform's fields are set
            // to null explicitly.
            this.cordMain = null;
            this.cordRandomUtils = null;
            this.cordTaskUtils = null;
            this.cordJsonFetcher = null;
        }else{
            if (main instanceof cord.chronantivpn.hu.Main) {
                this.cordMain = (cord.chronantivpn.hu.Main) main;
            }else
                throw new ClassCastException("Main class is not an instance: " + main.getClass().getName());

            this.cordRandomUtils = cordMain.getRandomUtils();
            this.cordTaskUtils = cordMain.getTaskUtils();
            this.cordJsonFetcher = cordMain.getJsonFetcher();

            this.bukkitMain = null;
            this.bukkitRandomUtils = null;
            this.bukkitTaskUtils = null;
            this.bukkitJsonFetcher = null;
        }

        // Checked after both branches, so one test covers the helpers of whichever platform was
        // chosen.
        if((checkPlatform && (bukkitRandomUtils == null || bukkitTaskUtils == null || bukkitJsonFetcher == null))
        || (!checkPlatform && (cordRandomUtils == null || cordTaskUtils == null || cordJsonFetcher == null)))
            throw new NullPointerException("PlatformUtils class failed to load!");
    }

    public boolean getPlatform(){
        return checkPlatform;
    }

    public String getCurrentVersion(){
        // Reads the version from the plugin description on each call; nothing is cached.
        return checkPlatform ? bukkitMain.getDescription().getVersion() : cordMain.getDescription().getVersion();
    }

    public URL getUrl(final String url){
        return checkPlatform ? bukkitJsonFetcher.getUrl(url) : cordJsonFetcher.getUrl(url);
    }

    public HttpURLConnection openConnection(URL url){
        return checkPlatform ? bukkitJsonFetcher.openConnection(url) : cordJsonFetcher.openConnection(url);
    }

    public void closeConnection(final HttpURLConnection connection){
        if(checkPlatform)
            bukkitJsonFetcher.closeConnection(connection);
        else
            cordJsonFetcher.closeConnection(connection);
    }

    public void runTaskAsynchronously(final Runnable runnable){
        if(checkPlatform)
            bukkitTaskUtils.runTaskAsynchronously(runnable);
        else
            cordTaskUtils.runTaskAsynchronously(runnable);
    }

    /**
     * Both platforms get the same trailing false flag, so both log the same way.
     */
    public void sendError(final String errorMessage){
        if(checkPlatform)
            bukkitRandomUtils.sendConsoleError(errorMessage, false);
        else
            cordRandomUtils.sendConsoleError(errorMessage, false);
    }

    public void sendError(final String errorMessage, final Exception ex){
        if(checkPlatform)
            bukkitRandomUtils.sendConsoleError(errorMessage, ex, false);
        else
            cordRandomUtils.sendConsoleError(errorMessage, ex, false);
    }

    /**
     * On Bukkit, the RandomUtils helper applies checkSynchronously. The cord branch ignores that
     * flag and calls accept on the current thread, which inside an async task is that task's
     * thread.
     */
    public <Value> void callback(Consumer<Value> callback, final Value value, final boolean checkSynchronously){
        if(checkPlatform)
            bukkitRandomUtils.callback(callback, value, checkSynchronously);
        else
            callback.accept(value);
    }

}
