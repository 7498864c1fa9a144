/*
 * Wraps reader auth outputs in classes tagged by outcome. Each base class builds its single
 * response from the given description and cipher text. The Success, Expired and Declined
 * subclasses add no state or behavior, so their class is the only label of the outcome apart from
 * the bytes themselves. EmvAuth yields an OnEmvAuthRequest and ContactlessAuth an
 * OnContactlessEmvAuthRequest.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreader.CardDescription
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest

/**
 * The auth requests a reader emits for a presented card; the outcome travels in the cipher text.
 */
object MockReaderResponses {
  sealed class EmvAuth(description: CardDescription, cipherText: List<Byte>) {
    /**
     * Built once, in the constructor, from the raw arguments, so no subclass can alter what is
     * emitted.
     */
    val response = OnEmvAuthRequest(description, cipherText)

    class Success(description: CardDescription, cipherText: List<Byte>) : EmvAuth(description, cipherText)
    class Expired(description: CardDescription, cipherText: List<Byte>) : EmvAuth(description, cipherText)
    class Declined(description: CardDescription, cipherText: List<Byte>) : EmvAuth(description, cipherText)
  }

  sealed class ContactlessAuth(description: CardDescription, cipherText: List<Byte>) {
    val response = OnContactlessEmvAuthRequest(description, cipherText)

    class Success(description: CardDescription, cipherText: List<Byte>) : ContactlessAuth(description, cipherText)
    class Expired(description: CardDescription, cipherText: List<Byte>) : ContactlessAuth(description, cipherText)
    class Declined(description: CardDescription, cipherText: List<Byte>) : ContactlessAuth(description, cipherText)
  }
}
