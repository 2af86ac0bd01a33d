// Stand-in for the product's ISO-8601 date value (outside library): parses an xs:dateTime or xs:date lexical form.
package com.drabenix.util;

import java.text.ParseException;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeParseException;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ISODate {
    private final Calendar m_calendar;

    /** A value without a time zone is taken in the local zone; a date alone means its midnight. */
    public ISODate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null date", 0);
        }
        String s = text.trim();
        ZonedDateTime time;
        try {
            if (s.indexOf('T') < 0) {
                time = LocalDate.parse(s).atStartOfDay(ZoneId.systemDefault());
            } else if (s.endsWith("Z") || s.matches(".*[+-]\\d\\d:\\d\\d$")) {
                time = OffsetDateTime.parse(s).toZonedDateTime();
            } else {
                time = LocalDateTime.parse(s).atZone(ZoneId.systemDefault());
            }
        } catch (DateTimeParseException e) {
            throw new ParseException(text, e.getErrorIndex());
        }
        m_calendar = GregorianCalendar.from(time);
    }

    public Calendar getCalendar() {
        return m_calendar;
    }

    public String toString() {
        return ISODateParser.getInstance().parse(m_calendar);
    }
}
