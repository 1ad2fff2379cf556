package com.zenlafen.core.common.interfaces;

/**
 * Database status, persisted by name: OK is usable, the others are read-only.
 */
public enum IDatabaseStatus
{
    /**
     * Statuses are persisted by name, so renaming a constant breaks stored statuses.
     */
    OK, CREATING, BEING_CLONED, UNAVAILABLE
}
