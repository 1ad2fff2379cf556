package com.zenlafen.core.common.util;

import java.util.Calendar;
import java.util.TimeZone;

public class DateUtil
{
    /**
     * The current time in UTC, so every server derives the same date buckets.
     */
    public static Calendar now()
    {
        // A fresh Calendar is returned on each call, so a caller may change it without affecting
        // anyone else.
        return Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    }
}
