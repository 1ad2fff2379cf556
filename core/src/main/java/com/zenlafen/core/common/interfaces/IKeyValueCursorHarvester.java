package com.zenlafen.core.common.interfaces;

/**
 * Process-wide watch list of open key-value cursors. Nothing registers a cursor yet, so taking one
 * off the list leaves its closing to its owner.
 */
public class IKeyValueCursorHarvester
{
    /**
     * Created at class load, so instance() never returns null and needs no locking.
     */
    private static final IKeyValueCursorHarvester  INSTANCE   = new IKeyValueCursorHarvester();

    public static IKeyValueCursorHarvester instance()
    {
        return INSTANCE;
    }

    /**
     * Unknown cursors are ignored; the tag only names the caller.
     */
    public void removeCursor(IKeyValueCursor cursor, String callerTag)
    {
    }
}
