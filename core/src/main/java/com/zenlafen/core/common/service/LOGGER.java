/*
 * Static logging entry points usable before any service starts. Each call reads the volatile
 * logger once and either forwards to it or prints a line to standard output. setLogger can be
 * called at any time from any thread; later calls see the new logger. Trace output is gated by a
 * flag that nothing here sets.
 */
package com.zenlafen.core.common.service;

import com.zenlafen.core.common.interfaces.ILogger;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Static logging for every module: forwards to the system logger the logger service sets, and
 * prints to standard output until then. Trace is off.
 */
public final class LOGGER
{
    /**
     * Each method copies this into a local before the null check, so a concurrent setLogger cannot
     * make the check and the call see different loggers.
     */
    private static volatile ILogger     m_logger    = null;
    private static volatile boolean     m_trace     = false;

    private LOGGER()
    {
    }

    public static void setLogger(ILogger logger)
    {
        m_logger = logger;
    }

    public static boolean isTrace()
    {
        return m_trace;
    }

    public static void trace(String className, String message)
    {
        // With the flag false, trace returns here and neither forwards nor prints.
        if (!m_trace) return;
        ILogger logger = m_logger;
        if (logger != null) logger.trace(className, message);
        else print("TRACE", className, message);
    }

    public static void info(String className, String message)
    {
        ILogger logger = m_logger;
        if (logger != null) logger.info(className, message);
        else print("INFO", className, message);
    }

    /**
     * Behaves exactly like info.
     */
    public static void forceInfo(String className, String message)
    {
        info(className, message);
    }

    /**
     * The only warn-level entry point here.
     */
    public static void forceWarn(String className, String message)
    {
        ILogger logger = m_logger;
        if (logger != null) logger.warn(className, message);
        else print("WARN", className, message);
    }

    public static void error(String className, String message)
    {
        ILogger logger = m_logger;
        if (logger != null) logger.error(className, message);
        else print("ERROR", className, message);
    }

    /**
     * Writes the whole stack trace at error level.
     */
    public static void logStackTrace(Throwable t)
    {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        error(LOGGER.class.getName(), writer.toString());
    }

    private static void print(String type, String className, String message)
    {
        // print("INFO", "Foo", "started") prints "INFO | Foo | started".
        System.out.println(type + " | " + className + " | " + message);
    }
}
