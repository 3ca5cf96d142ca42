/*
 * Two static date helpers that read the device clock.
 */
package fenteza.transport.app.helpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateHelpers {

    /** Today as yyyyMMdd, e.g. 20261216. */
    public static int getCurrentDay() {
        // The int keeps yyyyMMdd order, so a larger value is a later day; the format uses the
        // default time zone.
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /** The whole minutes from now until the given date. */
    public static long dateDifferenceFrom(Date date) {
        // Integer division truncates toward zero: a date 90 s ahead gives 1, and one 90 s ago
        // gives -1.
        return (date.getTime() - new Date().getTime()) / (60 * 1000);
    }
}
