/*
 * A checked exception for the datastore package. Each constructor passes its message, its cause,
 * or both straight to Exception.
 */
package com.zenlafen.service.datastore.impl;

public class DataStoreException extends Exception {

	//********************************************************************************
    //	Constructors
    //********************************************************************************

	public DataStoreException()
	{
		super();
	}
	
	public DataStoreException(String msg)
	{
		super(msg);
	}
	
	public DataStoreException(String msg, Throwable t)
	{
		super(msg,t);
	}
	
	public DataStoreException(Throwable t)
	{
		super(t);
	}
}
