package com.zenlafen.apps.common.monitor.model;

/**
 * The monitor server's status of its instance: its JVM's memory, processors and up time.
 */
public class InstanceStatus
{
    /**
     * Every value is zero until the fields are filled, and there are no setters.
     */
    private long    freeMemory          = 0;
    private long    totalMemory         = 0;
    private long    maxMemory           = 0;
    private int     availableProcessors = 0;
    private long    upTime              = 0;

    public long getFreeMemory()             { return freeMemory; }
    public long getTotalMemory()            { return totalMemory; }
    public long getMaxMemory()              { return maxMemory; }
    public int getAvailableProcessors()     { return availableProcessors; }
    public long getUpTime()                 { return upTime; }
}
