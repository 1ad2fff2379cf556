/*
 * A mutable record of one log: its size, its error, warn and info record counts, its file name and
 * its directory, each with a setter; ILogger.clone returns one.
 */
package com.zenlafen.core.common.interfaces;

public interface ILogNode
{
    long getSize();
    long getTotalErrorRecords();
    long getTotalWarnRecords();
    long getTotalInfoRecords();
    String getFileName();
    String getDirectory();
    void setSize(long size);
    void setTotalErrorRecords(long count);
    void setTotalWarnRecords(long count);
    void setTotalInfoRecords(long count);
    void setFileName(String fileName);
    void setDirectory(String directory);
}
