/*
 * An IpPayResponse subtype with no fields or behaviour of its own.
 */
package com.zenlafen.core.pay.ippay.model;

public class AuthOnlyResponse extends IpPayResponse
{
}
