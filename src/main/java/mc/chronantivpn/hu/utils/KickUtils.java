package mc.chronantivpn.hu.utils;

/**
 * The outcome of the custom kick checks for one address: whether to kick, with what reason, and
 * the Permission of the check that decided it (null when it has none).
 */
public class KickUtils {

    private final boolean kick;
    private final String reason;
    private final String permission;

    public KickUtils(boolean kick, String reason, String permission) {
        this.kick = kick;
        this.reason = reason;
        this.permission = permission;
    }

    public boolean checkKick() {
        return kick;
    }

    public String getReason() {
        return reason;
    }

    public String getPermission() {
        return permission;
    }
}
