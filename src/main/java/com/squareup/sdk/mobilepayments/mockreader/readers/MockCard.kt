/*
 * A brand and a behavior; as a data class it compares by value.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

import com.squareup.sdk.mobilepayments.payment.Card

data class MockCard(
  val brand: Card.Brand,
  val behavior: MockCardBehavior,
)
