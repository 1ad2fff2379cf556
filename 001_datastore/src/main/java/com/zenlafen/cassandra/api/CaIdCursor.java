package com.zenlafen.cassandra.api;

public class CaIdCursor extends CaObjectCursor
{
}
