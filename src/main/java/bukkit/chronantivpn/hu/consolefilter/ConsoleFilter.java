/*
 * Installs itself as a filter on the log4j root logger when constructed, and hides any log event
 * whose formatted text contains both the text before and the text after the %reason% placeholder
 * of CacheConf.CustomKick. Only the LogEvent overload looks at message content; every other filter
 * overload, and getOnMatch and getOnMismatch, returns NEUTRAL, which leaves the decision to the
 * rest of the logging chain. The lifecycle methods report a permanently started state and their
 * start and stop calls do nothing. CacheConf.CustomKick is read on every event, so a value loaded
 * or reloaded after construction takes effect without registering the filter again.
 */
package bukkit.chronantivpn.hu.consolefilter;

import mc.chronantivpn.hu.createconf.CacheConf;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LifeCycle;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.message.Message;

public class ConsoleFilter implements Filter {

    public ConsoleFilter() {
        // The cast is needed because addFilter exists only on the log4j-core Logger class and not
        // on the API interface that getRootLogger returns, so this throws ClassCastException if
        // the logging backend is not log4j-core.
        Logger logger = (Logger) LogManager.getRootLogger();
        logger.addFilter(this);
    }

    //Hides console lines that match the custom kick message around its %reason% placeholder
    @Override
    public Result filter(final LogEvent event) {
        String console = event.getMessage().getFormattedMessage();
        String customKick = CacheConf.CustomKick;
        // The field stays null until the locale file has been loaded, so every event logged before
        // that passes through unchanged.
        if(customKick == null) {
            return Result.NEUTRAL;
        }
        // Without the placeholder there is no point at which to split the message, so nothing is
        // hidden.
        if(!customKick.contains("%reason%")) {
            return Result.NEUTRAL;
        }
        // The limit of -1 keeps trailing empty strings. For example, "Kicked: %reason%" gives
        // ["Kicked: ", ""], so parts[1] exists; with the default limit the trailing empty string
        // would be dropped. "A%reason%B%reason%C" gives three parts, and only the first two are
        // used below.
        String[] parts = customKick.split("%reason%", -1);
        // Both parts are only tested for presence, not for order. An empty part matches any text,
        // so with "Kicked: %reason%" every line containing "Kicked: " is denied.
        if(console.contains(parts[0]) && console.contains(parts[1])) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    @Override public void initialize() {
    }

    @Override public void start() {
    }

    @Override public void stop() {
    }

    /**
     * These lifecycle methods report STARTED regardless of whether start or stop has been called.
     */
    @Override public boolean isStarted() {
        return true;
    }

    @Override public boolean isStopped() {
        return false;
    }

    @Override public State getState() {
        return State.STARTED;
    }

    @Override
    public Result getOnMatch() {
        // Both match results are NEUTRAL, so nothing here forces acceptance.
        return Result.NEUTRAL;
    }

    @Override
    public Result getOnMismatch() {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object... params) {
        // These message-level overloads never block anything, so content is judged only in
        // filter(LogEvent).
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, Object msg, Throwable t) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, Message msg, Throwable t) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8) {
        return Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger log, Level level, Marker marker, String msg, Object p0, Object p1, Object p2, Object p3, Object p4, Object p5, Object p6, Object p7, Object p8, Object p9) {
        return Result.NEUTRAL;
    }
}
