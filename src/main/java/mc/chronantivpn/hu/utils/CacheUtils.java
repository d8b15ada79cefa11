/*
 * Pairs a value with the moment it expires, fixed when it is built at now plus thirty minutes;
 * isExpiration compares the clock with that moment on each call, and getExpirationFormatted shows
 * it in the JVM's default time zone.
 */
package mc.chronantivpn.hu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * A cached value that expires a fixed time after it was stored.
 */
public class CacheUtils<Value> {

    public static final long LIFETIME = TimeUnit.MINUTES.toMillis(30);

    private final Value value;
    private final long expiration;

    public CacheUtils(Value value) {
        this.value = value;
        this.expiration = System.currentTimeMillis() + LIFETIME;
    }

    public Value getValue() {
        return value;
    }

    /**
     * True from the expiry millisecond on: a value stored at t reports expired at t + 1,800,000.
     */
    public boolean isExpiration() {
        return System.currentTimeMillis() >= expiration;
    }

    public String getExpirationFormatted() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(expiration));
    }
}
