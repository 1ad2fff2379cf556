/*
 * A request subtype that carries only the fields inherited from IpPayRequest.
 */
package com.zenlafen.core.pay.ippay.model;

public class ForceRequest extends IpPayRequest
{
}
