package org.galnedor.galnedor.app.util;

import java.util.Date;
import java.util.regex.Pattern;

import org.galnedor.galnedor.MainActivity;
import org.galnedor.galnedor.R;

public class DataUtil {
    /** Shows its own reason as an alert when the user name is refused. */
    public static boolean isValidUsername(MainActivity context, String username) {
        if (username == null || username.isEmpty()) {
            context.showCroutonAlert(context.getString(R.string.validation_username_empty));
            return false;
        }
        // Allows 3 to 32 ASCII letters, digits or underscores. "ada_1" passes, while "ab" and
        // "a-b" fail.
        if (!isValidPattern("^[A-Za-z0-9_]{3,32}$", username)) {
            context.showCroutonAlert(context.getString(R.string.validation_username_not_true));
            return false;
        }
        return true;
    }

    public static boolean isValidPattern(String regex, String value) {
        // matches() needs the whole value to match, not just a part of it.
        return Pattern.compile(regex).matcher(value).matches();
    }

    /** The time left until end, as "N days N hours N minutes"; past ends give zero. */
    public static String getTimeRemain(Date end) {
        // Seconds are dropped. 3065 minutes gives 3065/1440 = 2 days, 3065/60%24 = 3 hours and
        // 3065%60 = 5 minutes. Just under 30 days shows as 29 days 23 hours.
        long minutes = Math.max(0, end.getTime() - System.currentTimeMillis()) / 60000;
        return String.format("%d days %d hours %d minutes", minutes / 1440, minutes / 60 % 24, minutes % 60);
    }
}
