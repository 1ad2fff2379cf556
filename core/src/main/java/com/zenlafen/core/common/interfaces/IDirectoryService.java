/*
 * Pairs a keyed getter with a keyed putter for each of six names: master, developer, machine, JVM,
 * application and engine; each put returns a boolean.
 */
package com.zenlafen.core.common.interfaces;

public interface IDirectoryService
{
    Object getMaster(String key);
    Object getDeveloper(String key);
    Object getMachine(String key);
    Object getJvm(String key);
    Object getApplication(String key);
    Object getEngine(String key);
    boolean putMaster(String key, Object o);
    boolean putDeveloper(String key, Object o);
    boolean putMachine(String key, Object o);
    boolean putJvm(String key, Object o);
    boolean putApplication(String key, Object o);
    boolean putEngine(String key, Object o);
}
