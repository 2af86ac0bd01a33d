// Stand-in for the product's ISO-8601 formatter (outside library): a Calendar as YYYY-MM-DDThh:mm:ss.sss+hh:mm.
package com.drabenix.util;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.GregorianCalendar;

public final class ISODateParser {
    private static final ISODateParser INSTANCE = new ISODateParser();
    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSxxx");

    private ISODateParser() {
    }

    public static ISODateParser getInstance() {
        return INSTANCE;
    }

    /** The calendar's date and time in its own time zone. */
    public String parse(Calendar calendar) {
        ZonedDateTime time;
        if (calendar instanceof GregorianCalendar) {
            time = ((GregorianCalendar) calendar).toZonedDateTime();
        } else {
            time = calendar.toInstant().atZone(calendar.getTimeZone().toZoneId());
        }
        return FORMAT.format(time);
    }
}
