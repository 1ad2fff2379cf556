/*
 * An IPPAY request type that carries only the fields IpPayRequest declares.
 */
package com.zenlafen.core.pay.ippay.model;

public class CaptRequest extends IpPayRequest
{
}
