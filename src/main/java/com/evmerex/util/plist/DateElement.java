/*
 * Date leaf held as a java.util.Date. It is built from ISO-style UTC text or from a Date, and
 * written back in that same text form. getMacTime gives its offset from the binary plist epoch.
 */
package com.evmerex.util.plist;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Example: {@code <date>2011-03-22T18:32:05Z</date>}
 */
public class DateElement extends PElementAdapter<Date> {
    /**
     * 2001-01-01T00:00:00Z, the epoch of binary plist dates, in Java milliseconds.
     */
    private static final long MAC_EPOCH = 978307200000L;

    private Date value;

    public DateElement(String isoDate) {
        try {
            // The text is trimmed and read in UTC with a literal trailing Z; unparsable text
            // becomes an IllegalArgumentException.
            this.value = format().parse(isoDate.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("Bad date: " + isoDate);
        }
    }

    public DateElement(Date value) {
        this.value = value;
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call builds its own formatter instead of
     * sharing one.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        return iso;
    }

    /**
     * Seconds since 2001-01-01 UTC.
     */
    public long getMacTime() {
        // 2001-01-02T00:00:00Z gives 86400; leftover milliseconds are dropped by integer division.
        return (value.getTime() - MAC_EPOCH) / 1000;
    }

    @Override
    public Date getValue() {
        return value;
    }

    @Override
    public void setValue(Date value) {
        this.value = value;
    }

    @Override
    public PElementType getType() {
        return PElementType.DATE;
    }

    @Override
    public String asString() {
        return format().format(value);
    }

    @Override
    public String toString() {
        return "date : " + asString();
    }
}
