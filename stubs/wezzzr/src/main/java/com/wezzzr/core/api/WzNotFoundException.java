// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

public class WzNotFoundException extends WzException
{
    private static final long serialVersionUID = 1L;

    public WzNotFoundException(String message)
    {
        super(message);
    }
}
