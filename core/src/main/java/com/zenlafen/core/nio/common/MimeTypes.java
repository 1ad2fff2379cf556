package com.zenlafen.core.nio.common;

import java.util.HashMap;
import java.util.Map;

public class MimeTypes
{
    /**
     * Keys are lowercase. The map is filled once at class load and only read after that.
     */
    private static final Map<String, String>    TYPES   = new HashMap<String, String>();
    static
    {
        TYPES.put("json", "application/json");
    }

    /**
     * The content type of a file extension, or application/octet-stream when it is unknown.
     */
    public static String getContentType(String extension)
    {
        // The extension is lowercased first, so "JSON" matches. A null extension throws
        // NullPointerException.
        String type = TYPES.get(extension.toLowerCase());
        return (type != null) ? type : "application/octet-stream";
    }
}
