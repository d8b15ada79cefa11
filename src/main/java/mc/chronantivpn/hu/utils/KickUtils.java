package mc.chronantivpn.hu.utils;

/**
 * The outcome of the custom kick checks for one address: whether to kick, and with what reason.
 */
public class KickUtils {

    private final boolean kick;
    private final String reason;

    public KickUtils(boolean kick, String reason) {
        this.kick = kick;
        this.reason = reason;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }
}
