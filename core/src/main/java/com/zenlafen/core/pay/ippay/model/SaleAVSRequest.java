/*
 * An IPPAY request type with no fields beyond IpPayRequest's.
 */
package com.zenlafen.core.pay.ippay.model;

public class SaleAVSRequest extends IpPayRequest
{
}
