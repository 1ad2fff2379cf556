/*
 * Picks a serializer by content type: only the JSON type yields one, a Jackson-backed ISerializer
 * shared by every caller; any other type, or null, yields null.
 */
package com.zenlafen.core.common.serializer;

import com.zenlafen.core.common.interfaces.ISerializer;
import com.zenlafen.core.nio.common.MimeTypes;

import org.codehaus.jackson.map.ObjectMapper;

public class SerializerFactory
{
    /**
     * One ObjectMapper shared by every call; Jackson's mapper may be used from many threads once
     * configured.
     */
    private static final ObjectMapper   MAPPER  = new ObjectMapper();

    private static final ISerializer    JSON    = new ISerializer()
    {
        @Override
        public String serialize(Object o) throws Exception
        {
            return MAPPER.writeValueAsString(o);
        }

        @Override
        public Object deserialize(String s) throws Exception
        {
            // Reading into Object.class gives Maps, Lists, strings, numbers, booleans or null, not
            // a typed bean.
            return MAPPER.readValue(s, Object.class);
        }
    };

    /**
     * The serializer of a content type, its parameters (such as a charset) ignored; null when
     * there is none.
     */
    public static ISerializer get(String contentType)
    {
        if (contentType == null) return null;
        // For "X ; charset=utf-8" the part before the first semicolon is trimmed to "X", then
        // compared case-insensitively with the JSON type from MimeTypes.
        String type = contentType.split(";")[0].trim();
        return type.equalsIgnoreCase(MimeTypes.getContentType("json")) ? JSON : null;
    }
}
