/*
 * An IPPAY request type that carries only the inherited request fields.
 */
package com.zenlafen.core.pay.ippay.model;

public class SaleRequest extends IpPayRequest
{
}
