/*
 * Drives the mock reader from the command line: it turns two arguments into a MockCard, prints
 * every output the messenger emits, then sends one scripted payment of start, insert, ARPC,
 * remove, tap and cancel. An IllegalArgumentException, such as the one the tests expect for
 * BadSwipe, prints its message and skips the rest of the script.
 */
package com.squareup.sdk.mobilepayments.mockreader.example

import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.sdk.mobilepayments.mockreader.MockReaderCardMessenger
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior.Failure
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior.Success
import com.squareup.sdk.mobilepayments.payment.Card

/**
 * Runs one payment with a mock card and prints every message the reader emits.
 * Arguments: a Card.Brand name and a behavior (Success, CardExpired, CardDeclined, BadSwipe).
 */
fun main(args: Array<String>) {
  // Data objects print their bare name, so args[1] must read exactly Success, CardExpired,
  // CardDeclined or BadSwipe. No match makes first throw NoSuchElementException, and a bad brand
  // makes valueOf throw; both happen before the try, so neither is caught.
  val behavior = listOf(Success, Failure.CardExpired, Failure.CardDeclined, Failure.BadSwipe)
    .first { it.toString() == args[1] }
  val card = MockCard(Card.Brand.valueOf(args[0]), behavior)
  val messenger = MockReaderCardMessenger(1, CardreaderIdentifier())
  messenger.responses.subscribe { println(it) }

  try {
    messenger.send(PaymentFeatureMessage.StartEmvPaymentInteraction)
    messenger.insertCard(card)
    messenger.send(PaymentFeatureMessage.ProcessARPC)
    messenger.removeCard()
    messenger.startContactlessPayment(card)
    messenger.send(PaymentFeatureMessage.CancelPayment)
  } catch (e: IllegalArgumentException) {
    println(e.message)
  }
}
