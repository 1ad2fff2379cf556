// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

public class WzException extends Exception
{
    private static final long serialVersionUID = 1L;

    public WzException(String message)
    {
        super(message);
    }

    public WzException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
