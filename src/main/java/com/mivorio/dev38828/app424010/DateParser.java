/*
 * Tries each known pattern in turn with a fresh, strict, US-locale, UTC formatter and keeps the
 * first that parses. now() formats with the same setup, so stored timestamps and parsed ones
 * agree.
 */
package com.mivorio.dev38828.app424010;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Reads feed dates (RFC 822, ISO 8601) and writes the timestamps stored in last_update columns.
 */
public final class DateParser
{

    /**
     * The stored timestamp form, in UTC, so that timestamps sort as text.
     */
    private static final String TIMESTAMP = "yyyy-MM-dd HH:mm:ss";

    /**
     * Order matters: SimpleDateFormat.parse needs only a leading match, so the date-only pattern
     * comes last, or it would accept every longer form and drop the time.
     */
    private static final String[] FORMATS =
    {
        TIMESTAMP,
        "yyyy-MM-dd'T'HH:mm:ss.SSSZ",
        "yyyy-MM-dd'T'HH:mm:ssZ",
        "EEE, dd MMM yyyy HH:mm:ss Z",
        "EEE, dd MMM yyyy HH:mm:ss zzz",
        "dd MMM yyyy HH:mm:ss Z",
        "dd MMM yyyy HH:mm:ss zzz",
        "yyyy-MM-dd"
    };

    private DateParser()
    {
    }

    private static SimpleDateFormat format(String pattern)
    {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        // Patterns without a zone, such as the stored form and the date-only one, are read as UTC;
        // a zone in the text overrides it.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        return format;
    }

    /**
     * The current time as a stored timestamp.
     */
    public static String now()
    {
        return format(TIMESTAMP).format(new Date());
    }

    /**
     * The date the text gives, null when it is empty or in no known form.
     */
    public static Date parse(String text)
    {
        if (text == null)
        {
            return null;
        }
        // ISO zone designators "Z" and "+hh:mm" become "+0000" and "+hhmm" for the Z pattern.
        String value = text.trim().replaceAll("Z$", "+0000").replaceAll("([+-]\\d\\d):(\\d\\d)$", "$1$2");
        // For example, text ending in "+05:30" is read as "+0530". Empty or blank text fails every
        // pattern and gives null.
        for (String pattern : FORMATS)
        {
            try
            {
                return format(pattern).parse(value);
            }
            catch (ParseException e)
            {
                // try the next form
            }
        }
        return null;
    }

    /**
     * How long before now the date was, as "4 hours ago"; older dates as a date.
     */
    public static String formatRelative(Date date, Date now)
    {
        // The resolution is one minute, so spans shorter than a minute are not shown in seconds.
        return DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS).toString();
    }
}
