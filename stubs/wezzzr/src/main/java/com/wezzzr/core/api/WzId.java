// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * An object's key; fileName() is the key encoded for a file name.
 */
public final class WzId
{
    private final String    m_id;

    public WzId(String id)
    {
        m_id = id;
    }

    public String getId()
    {
        return m_id;
    }

    String fileName()
    {
        return URLEncoder.encode(m_id, StandardCharsets.UTF_8).replace(".", "%2E").replace("*", "%2A") + WzCollection.SUFFIX;
    }

    static WzId fromFileName(String fileName)
    {
        return new WzId(URLDecoder.decode(fileName.substring(0, fileName.length() - WzCollection.SUFFIX.length()), StandardCharsets.UTF_8));
    }

    @Override
    public boolean equals(Object o)
    {
        return (o instanceof WzId) && ((WzId) o).m_id.equals(m_id);
    }

    @Override
    public int hashCode()
    {
        return m_id.hashCode();
    }
}
