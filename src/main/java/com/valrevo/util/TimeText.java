/*
 * Formats epoch-millisecond timestamps and durations as short display text, using Messages for the
 * localized date pattern and the relative-time phrases. A timestamp or duration of zero or less
 * counts as unset and gives a dash, or the "general.none" message for relative(). Each method is a
 * pure function of its arguments, apart from the system default time zone read by absolute().
 */
package com.valrevo.util;

import com.valrevo.i18n.Messages;

import java.time.Instant;
import java.time.ZoneId;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;

public final class TimeText {
    private TimeText() {
    }

    public static String absolute(long timestamp, Messages messages) {
        if (timestamp <= 0) {
            return "-";
        }
        return messages.dateFormatter().withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(timestamp));
    }

    public static Component relative(long timestamp, long now, Messages messages) {
        if (timestamp <= 0) {
            return messages.component("general.none");
        }
        // A timestamp later than now is clamped to zero elapsed, so clock skew shows as "now"
        // rather than a negative age.
        long diff = Math.max(0, now - timestamp);
        long seconds = TimeUnit.MILLISECONDS.toSeconds(diff);
        if (seconds < 60) {
            // Ages up to five whole seconds count as just now; six to 59 seconds give the seconds
            // message.
            if (seconds <= 5) {
                return messages.component("time.now");
            }
            return messages.component("time.seconds-ago", Map.of("value", String.valueOf(seconds)));
        }
        // Each unit conversion truncates, so 7,199,999 ms gives 7199 s, then 119 minutes, then 1
        // hour.
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        if (minutes < 60) {
            return messages.component("time.minutes-ago", Map.of("value", String.valueOf(minutes)));
        }
        long hours = TimeUnit.MINUTES.toHours(minutes);
        if (hours < 24) {
            return messages.component("time.hours-ago", Map.of("value", String.valueOf(hours)));
        }
        long days = TimeUnit.HOURS.toDays(hours);
        return messages.component("time.days-ago", Map.of("value", String.valueOf(days)));
    }

    public static String duration(long millis, Messages messages) {
        if (millis <= 0) {
            return "-";
        }
        // Units are found by truncating conversion and the shown remainder by modulo, e.g.
        // 90,061,000 ms gives 90061 s, 1501 min, 25 h, 1 day, so "1d 1h"; positive values under
        // one second give "0s".
        long seconds = TimeUnit.MILLISECONDS.toSeconds(millis);
        long minutes = TimeUnit.SECONDS.toMinutes(seconds);
        long hours = TimeUnit.MINUTES.toHours(minutes);
        long days = TimeUnit.HOURS.toDays(hours);
        if (days > 0) {
            return days + "d " + (hours % 24) + "h";
        }
        if (hours > 0) {
            return hours + "h " + (minutes % 60) + "m";
        }
        if (minutes > 0) {
            return minutes + "m " + (seconds % 60) + "s";
        }
        return seconds + "s";
    }
}
