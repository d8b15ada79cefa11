package cord.chronantivpn.hu.checker;

import com.google.common.net.InetAddresses;

import cord.chronantivpn.hu.Main;
import cord.chronantivpn.hu.utils.RandomUtils;
import cord.chronantivpn.hu.utils.TaskUtils;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import mc.chronantivpn.hu.createconf.CacheConf;

import net.md_5.bungee.api.CommandSender;

public class IPChecker {

    private final RandomUtils randomUtils;
    private final TaskUtils taskUtils;
    // The first address each player joined from, by UUID.
    private final Map<String, String> firstAddresses = new ConcurrentHashMap<>();

    public IPChecker(Main main) {
        if (main == null
                || (randomUtils = main.getRandomUtils()) == null
                || (taskUtils = main.getTaskUtils()) == null) {
            throw new NullPointerException("IPChecker class failed to load!");
        }
    }

    /**
     * False for a null address, and nothing runs. Otherwise the address text reaches the consumer
     * on an asynchronous task, Unknown when the address was never resolved.
     */
    public boolean getHostAddress(InetSocketAddress address, Consumer<String> consumer) {
        if (address == null) {
            return false;
        }
        taskUtils.runTaskAsynchronously(() -> consumer.accept(address.getAddress() == null
                ? CacheConf.Unknown : address.getAddress().getHostAddress()));
        return true;
    }

    /**
     * True unless the text is an IP address literal; nothing is looked up.
     */
    public boolean isUnresolved(CommandSender sender, String address, boolean checkConsole, boolean checkMessage) {
        boolean unresolved = address == null || address.trim().isEmpty()
                || address.equalsIgnoreCase(CacheConf.Unknown) || !InetAddresses.isInetAddress(address);
        if (unresolved && checkMessage) {
            randomUtils.sendError(sender, CacheConf.NullAddressDetected, checkConsole);
        }
        return unresolved;
    }

    /**
     * With the switch on, true when the player joins from another address than the first one.
     */
    public boolean checkCHANGE(String address, String name, String uuid) {
        if (!CacheConf.SwitchAddress) {
            return false;
        }
        String first = firstAddresses.putIfAbsent(uuid, address);
        return first != null && !first.equals(address);
    }
}
