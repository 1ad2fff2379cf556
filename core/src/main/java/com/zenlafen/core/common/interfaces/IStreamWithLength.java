/*
 * Pairs a blob's stream with its byte length, both fixed at construction.
 */
package com.zenlafen.core.common.interfaces;

import java.io.InputStream;

/**
 * A blob's stream with its length in bytes.
 */
public class IStreamWithLength
{
    private final long          m_length;
    private final InputStream   m_stream;

    /**
     * Stores the stream without reading or closing it; BlobSaver passes the URL connection's
     * content length, which is -1 when unknown.
     */
    public IStreamWithLength(long length, InputStream stream)
    {
        m_length = length;
        m_stream = stream;
    }

    public long getLength()             { return m_length; }
    public InputStream getStream()      { return m_stream; }
}
