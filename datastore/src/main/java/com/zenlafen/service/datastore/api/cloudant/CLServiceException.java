package com.zenlafen.service.datastore.api.cloudant;

import com.zenlafen.core.common.service.ServiceException;

/**
 * A failed Cloudant request with its HTTP status, or -1 when no status could be read.
 */
public class CLServiceException extends ServiceException
{
    private static final long serialVersionUID = 1L;

    /**
     * -1 when the failure happened before any status was read, so callers comparing against 404
     * treat it as some other failure.
     */
    private final int m_httpStatusCode;

    public CLServiceException(String message, int httpStatusCode, Throwable cause)
    {
        super(message, cause);
        m_httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode()
    {
        return m_httpStatusCode;
    }
}
