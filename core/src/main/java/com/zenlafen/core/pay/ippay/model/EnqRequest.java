/*
 * An IPPAY request type that adds nothing to IpPayRequest's fields.
 */
package com.zenlafen.core.pay.ippay.model;

public class EnqRequest extends IpPayRequest
{
}
