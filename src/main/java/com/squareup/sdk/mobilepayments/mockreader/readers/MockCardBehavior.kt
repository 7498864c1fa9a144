/*
 * A closed set of outcomes; data objects print their bare names, which the example matches.
 */
package com.squareup.sdk.mobilepayments.mockreader.readers

sealed class MockCardBehavior {
  data object Success : MockCardBehavior()

  sealed class Failure : MockCardBehavior() {
    data object CardExpired : Failure()
    data object CardDeclined : Failure()
    data object BadSwipe : Failure()
  }
}
