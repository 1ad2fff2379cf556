/*
 * Holds a snapshot of one log file: its size, directory, file name and counts of error, warning
 * and info records. Logger.clone fills one after copying the live log, and callers read it back
 * through the getters. Nothing is computed here; each setter overwrites its value.
 */
package com.zenlafen.service.logger.impl;

import com.zenlafen.core.common.interfaces.ILogNode;

public class LogNode implements ILogNode
{
    /**
     * Size in bytes as measured by the caller; stays 0 when the node comes back without a copy
     * having been made.
     */
    private long                    m_size                  = 0;
    private long                    m_totalErrorRecords     = 0;
    private long                    m_totalInfoRecords      = 0;
    private long                    m_totalWarnRecords      = 0;
    private String                  m_fileName              = null;
    private String                  m_directory             = null;

    public LogNode()
    {
    }

    @Override
    public long getSize()
    {
        return m_size;
    }

    @Override
    public long getTotalErrorRecords()
    {
        return m_totalErrorRecords;
    }

    @Override
    public long getTotalWarnRecords()
    {
        return m_totalWarnRecords;
    }

    @Override
    public long getTotalInfoRecords()
    {
        return m_totalInfoRecords;
    }

    @Override
    public String getFileName()
    {
        return m_fileName;
    }

    @Override
    public String getDirectory()
    {
        return m_directory;
    }

    @Override
    public void setSize(long param)
    {
        m_size = param;
    }

    @Override
    public void setTotalErrorRecords(long param)
    {
        m_totalErrorRecords = param;
    }

    @Override
    public void setTotalWarnRecords(long param)
    {
        m_totalWarnRecords = param;
    }

    @Override
    public void setTotalInfoRecords(long param)
    {
        m_totalInfoRecords = param;
    }

    @Override
    public void setFileName(String param)
    {
        m_fileName = param;
    }

    @Override
    public void setDirectory(String param)
    {
        m_directory = param;
    }
}
