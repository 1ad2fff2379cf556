/*
 * Writes records at trace, info, warn and error level, each tagged with a class name, and reports
 * the log's size, per-level record counts and error records. read takes an offset, a count and a
 * filter. LOGGER forwards its static calls here once setLogger has been called.
 */
package com.zenlafen.core.common.interfaces;

import java.util.List;

public interface ILogger
{
    void trace(String className, String message);
    void info(String className, String message);
    void warn(String className, String message);
    void error(String className, String message);
    void error(String className, String message, boolean publishToBus);
    long size();
    long totalRecords();
    long totalInfoRecords();
    long totalErrorRecords();
    long totalWarnRecords();
    List<String> errorRecords();
    List<String> read(long offset, long count, String filter);
    ILogNode clone(String domain, String context);
    void wipe(String logDirectory, String logName);
}
