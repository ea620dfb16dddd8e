package com.priveza.kits.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Cooldown durations as typed in chat and config ("30m", "1w2d3h", "0") and as shown to players.
 */
public final class TimeUtil {
    private TimeUtil() {}

    private static final Pattern DURATION = Pattern.compile("(\\d+[smhdw])+");
    private static final Pattern PART = Pattern.compile("(\\d+)([smhdw])");

    /**
     * Plain seconds or unit parts in any case, e.g. "90", "2h", "1w2d3h". Anything else, or a value
     * too large for a long, gives -1.
     */
    public static long parseDurationSeconds(String raw) {
        if (raw == null) return -1;
        String s = raw.trim().toLowerCase(Locale.ROOT);
        try {
            if (s.matches("\\d+")) return Long.parseLong(s);
            if (!DURATION.matcher(s).matches()) return -1;
            long total = 0;
            Matcher m = PART.matcher(s);
            while (m.find()) {
                total = Math.addExact(total, Math.multiplyExact(Long.parseLong(m.group(1)), unitSeconds(m.group(2).charAt(0))));
            }
            return total;
        } catch (NumberFormatException | ArithmeticException ex) {
            return -1;
        }
    }

    /**
     * Non-zero parts only, largest first, e.g. 5400 gives "1h 30m". Zero or less gives "0s".
     */
    public static String formatDuration(long seconds) {
        if (seconds <= 0) return "0s";
        StringBuilder out = new StringBuilder();
        long rest = seconds;
        for (char unit : new char[] {'w', 'd', 'h', 'm', 's'}) {
            long size = unitSeconds(unit);
            if (rest < size) continue;
            if (!out.isEmpty()) out.append(' ');
            out.append(rest / size).append(unit);
            rest %= size;
        }
        return out.toString();
    }

    private static long unitSeconds(char unit) {
        return switch (unit) {
            case 'w' -> 604800L;
            case 'd' -> 86400L;
            case 'h' -> 3600L;
            case 'm' -> 60L;
            default -> 1L;
        };
    }
}
