package cord.chronantivpn.hu.checker;

import cord.chronantivpn.hu.Main;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import mc.chronantivpn.hu.createconf.CacheConf;

/**
 * Counts the distinct names that joined from each address.
 */
public class AddressLimiterChecker {

    private final Map<String, Set<String>> addressNames = new ConcurrentHashMap<>();

    public AddressLimiterChecker(Main main) {
        if (main == null) {
            throw new NullPointerException("AddressLimiterChecker class failed to load!");
        }
    }

    /**
     * With the limiter on, records the name and is true once the address holds more names than
     * Max-count.
     */
    public boolean checkAddressCount(String address, String name) {
        if (!CacheConf.AddressLimiterCheck) {
            return false;
        }
        Set<String> names = addressNames.computeIfAbsent(address, key -> ConcurrentHashMap.newKeySet());
        names.add(name);
        return names.size() > CacheConf.MaxCount;
    }

    public boolean checkContainsAddress(String address) {
        return addressNames.containsKey(address);
    }

    public String getName(String address) {
        return String.join(", ", addressNames.getOrDefault(address, Set.of()));
    }

    public void clearAddressCount(String address) {
        addressNames.remove(address);
    }
}
