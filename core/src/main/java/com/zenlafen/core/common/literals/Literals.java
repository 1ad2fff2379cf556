package com.zenlafen.core.common.literals;

/**
 * Shared literals of the services; the classes that implement it declare their own constants.
 */
public interface Literals
{
}
