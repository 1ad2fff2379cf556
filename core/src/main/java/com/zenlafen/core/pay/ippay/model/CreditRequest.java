/*
 * A request subtype with no members beyond those IpPayRequest provides.
 */
package com.zenlafen.core.pay.ippay.model;

public class CreditRequest extends IpPayRequest
{
}
