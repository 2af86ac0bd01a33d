// Stand-in for the product's xs:dateTime value (outside library): parses the lexical form to a point in time.
package com.drabenix.xml.types;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;

public class XSDateTime {
    private final long m_millis;

    /** A value without a timezone is taken in the local timezone; a malformed one throws DateTimeParseException. */
    public XSDateTime(String lexical) {
        String text = lexical.trim();
        long millis;
        try {
            millis = OffsetDateTime.parse(text).toInstant().toEpochMilli();
        } catch (DateTimeParseException e) {
            millis = LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        }
        m_millis = millis;
    }

    /** Milliseconds since 1970-01-01T00:00:00Z. */
    public long getDateTime() {
        return m_millis;
    }
}
