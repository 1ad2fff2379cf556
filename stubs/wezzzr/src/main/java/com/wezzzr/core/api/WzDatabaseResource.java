// Stand-in for the wezzzr client library, which cannot be had: a file repository under stubs/, written from its callers.
package com.wezzzr.core.api;

/**
 * Names a database; the credentials are not checked.
 */
public class WzDatabaseResource
{
    final String    m_databaseName;

    public WzDatabaseResource(String databaseName, String userName, String password)
    {
        m_databaseName = databaseName;
    }
}
