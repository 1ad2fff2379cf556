package com.zenlafen.core.common.util;

public class PropertiesUtil
{
    /**
     * "true" or "false" in any case; defaultValue for null or anything else.
     */
    public static boolean getBoolean(boolean defaultValue, String value)
    {
        // Surrounding spaces are not trimmed, so " true" gives defaultValue.
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return defaultValue;
    }
}
