package bukkit.chronantivpn.hu.fetcher;

import bukkit.chronantivpn.hu.Main;
import bukkit.chronantivpn.hu.utils.RandomUtils;
import bukkit.chronantivpn.hu.utils.TaskUtils;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;

/**
 * Looks for an open proxy port on the player's address.
 */
public class SocketFetcher {

    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;

    public SocketFetcher(Main main) {
        if (main == null
                || (randomUtils = main.getRandomUtils()) == null
                || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("SocketFetcher class failed to load!");
        }
    }

    /**
     * False for a null address. Otherwise the consumer gets, through RandomUtils.callback, true when one
     * of the configured ports accepts a connection.
     */
    public boolean checkSocket(String address, Consumer<Boolean> consumer, boolean checkSynchronously) {
        if (address == null) {
            return false;
        }
        taskUtils.runTaskAsynchronously(() -> randomUtils.callback(consumer, checkSocket(address), checkSynchronously));
        return true;
    }

    private boolean checkSocket(String address) {
        for (Integer port : CacheConf.allSockets) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress(address, port), randomUtils.getSeconds(CacheConf.SetSocketTimeout));
                return true;
            } catch (IOException | IllegalArgumentException ex) {
                // A closed, filtered or invalid port is not a proxy port.
            }
        }
        return false;
    }
}
