/*
 * Declares no methods; it only marks a class as this response type.
 */
package com.zenlafen.core.common.interfaces;

public interface IFirstDataResponse
{
}
