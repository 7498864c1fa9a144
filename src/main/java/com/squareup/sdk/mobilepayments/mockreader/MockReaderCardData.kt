/*
 * Each name becomes kebab case in cipher text: CARD_EXPIRED gives "card-expired".
 */
package com.squareup.sdk.mobilepayments.mockreader

/**
 * The outcome a mock card carries; its name goes into the cipher text ("visa-card-ok").
 */
enum class MockReaderCardData {
  CARD_OK,
  CARD_EXPIRED,
  CARD_DECLINED,
}
