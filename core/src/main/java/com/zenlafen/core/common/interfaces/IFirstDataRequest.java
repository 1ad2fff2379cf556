/*
 * A request whose card number is set; IPayClient accepts it as a request.
 */
package com.zenlafen.core.common.interfaces;

public interface IFirstDataRequest
{
    void setCardNumber(String cardNumber);
}
