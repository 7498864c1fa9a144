/*
 * Brands the SDK exposes; some names differ from the reader's, such as MASTERCARD versus
 * MASTER_CARD.
 */
package com.squareup.sdk.mobilepayments.payment

class Card {
  enum class Brand {
    VISA,
    MASTERCARD,
    AMERICAN_EXPRESS,
    DISCOVER,
    DISCOVER_DINERS,
    JCB,
    CHINA_UNIONPAY,
    SQUARE_GIFT_CARD,
    INTERAC,
    SQUARE_CAPITAL_CARD,
    OTHER_BRAND,
  }
}
