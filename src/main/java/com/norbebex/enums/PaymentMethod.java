/*
 * Nine plain constants naming how a payment is made, with no data or behaviour.
 */
package com.norbebex.enums;

public enum PaymentMethod {

    TESTING,
    FREE,
    CONEKTA,
    PAY_PAL,
    STRIPE,
    CASH_PICKUP,
    OXXO,
    WIRE_TRANSFER,
    IN_APP_APPLE
}
