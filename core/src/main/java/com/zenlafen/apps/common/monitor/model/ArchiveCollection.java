package com.zenlafen.apps.common.monitor.model;

import java.util.List;

/**
 * The ids of a domain context's archives.
 */
public class ArchiveCollection
{
    /**
     * There is no setter, so the list stays null until something fills the field. Callers must
     * allow for null.
     */
    private List<String>    archives    = null;

    public List<String> getArchives()   { return archives; }
}
