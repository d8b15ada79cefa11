/*
 * Looks up the latest version of a SpigotMC resource and logs whether it differs from the running
 * plugin's version. getVersionChecker builds the lookup URL, and getNewVersion(String, Consumer)
 * runs the blocking getNewVersion(String) as an async task through PlatformUtils. The result then
 * goes back to the consumer through platformUtils.callback. Failures return CacheConf.Unknown,
 * most of them after logging through sendError, and the consumer reports that value as "no new
 * version".
 */
package mc.chronantivpn.hu.checker;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;
import mc.chronantivpn.hu.utils.ConsoleUtils;
import mc.chronantivpn.hu.utils.PlatformUtils;

public class UpdateChecker {

    private final PlatformUtils platformUtils;
    /**
     * Rejects a null helper here so that no later method needs its own null check.
     */
    public UpdateChecker(PlatformUtils platformUtils){
        this.platformUtils = platformUtils;
        if(this.platformUtils == null)
            throw new NullPointerException("UpdateChecker class failed to load!");
    }

    /**
     * Appends the id as the resource query parameter, so id 12345 ends in "?resource=12345".
     */
    public String getWebsiteUrl(int resourceId){
        return "https://api.spigotmc.org/legacy/update.php?resource="+resourceId;
    }

    /**
     * Returns false only for a null URL, and then schedules nothing. True means the task was
     * queued, not that the lookup worked; the consumer gets the outcome later.
     */
    public boolean getNewVersion(final String websiteUrl, final Consumer<String> consumer){
        if(websiteUrl == null)
            return false;
        platformUtils.runTaskAsynchronously(() -> platformUtils.callback(consumer, getNewVersion(websiteUrl), true));
        return true;
    }


    /**
     * Blocks on network I/O, which is why the two-argument overload runs it inside an async task.
     */
    public String getNewVersion(final String websiteUrl) {
        URL url = platformUtils.getUrl(websiteUrl);
        if(url == null)
            return CacheConf.Unknown;
        HttpURLConnection connection = platformUtils.openConnection(url);
        if(connection == null)
            return CacheConf.Unknown;

        try{

            // HttpURLConnection returns -1 here when the reply is not valid HTTP.
            int response = connection.getResponseCode();

            if (response <= -1) {
                platformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!");
                return CacheConf.Unknown;
            }else if(response == 200) {
                // The body is read here, before the finally block closes the connection.
                return handleResponse(connection);
            }else {
                platformUtils.sendError("&cError! &cThe website is in an unstable state: &5"+response);
            }
        } catch (IOException ex) {
            platformUtils.sendError("&cError! &cFailed to retrieve HTTP response code!", ex);
        } finally {
            // Runs on every path after both null checks, including the returns inside the try.
            platformUtils.closeConnection(connection);
        }
        return CacheConf.Unknown;
    }

    /**
     * Returns the first whitespace-separated token of the body, so the body "v1.2\n" gives "v1.2".
     * Try-with-resources closes the scanner and the stream on every exit.
     */
    private String handleResponse(HttpURLConnection connection){
        String version;

        try (InputStream stream = connection.getInputStream();
             Scanner scanner = new Scanner(stream)) {

            if (stream == null || scanner == null){
                platformUtils.sendError("&cError! &cStream or scanner cannot be null!");
                return CacheConf.Unknown;
            }
            if (!scanner.hasNext()) {
                platformUtils.sendError("&cError! &cNext text not found!");
                return CacheConf.Unknown;
            }

            version = scanner.next();
            if (version == null){
                platformUtils.sendError("&cError! &cThe retrieved version number is null!");
                return CacheConf.Unknown;
            }
            return version;
        }catch (NoSuchElementException ex){
            platformUtils.sendError("&cError! &cIf no more texts are available!", ex);
            return CacheConf.Unknown;
        }catch (IllegalArgumentException | IllegalStateException ex){
            platformUtils.sendError("&cError! &cIf this scanner is closed!", ex);
            return CacheConf.Unknown;
        } catch (IOException ex) {
            platformUtils.sendError("&cError! &cFailed to read the response!", ex);
        }
        return CacheConf.Unknown;
    }

    public void getVersionChecker(final String pluginName, final int resourceId) {
        final String websiteUrl = getWebsiteUrl(resourceId);
        getNewVersion(websiteUrl, newVersion -> {

            // The "v" prefix means the two versions match only if the remote string has the same
            // prefix: local 1.2 becomes "v1.2" and matches "V1.2" ignoring case.
            String currentVersion = "v" + platformUtils.getCurrentVersion();

            // Unknown counts as "not found", so a failed lookup never reports an update.
            if (newVersion.equalsIgnoreCase(CacheConf.Unknown) || newVersion.equalsIgnoreCase(currentVersion)) {
                ConsoleUtils.sendInfo("&2Info! &a" + pluginName + " new version not found!");
            } else {
                ConsoleUtils.sendInfo("&2Info! &a" + pluginName + " new version found!");
                ConsoleUtils.sendInfo("&f &8» &fNew version: &e" + newVersion);
                ConsoleUtils.sendInfo("&f &8» &fCurrent version: &e" + currentVersion);
            }
        });
    }
}
