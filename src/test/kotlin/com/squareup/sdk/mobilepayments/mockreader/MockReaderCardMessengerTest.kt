/*
 * Exercises MockReaderCardMessenger through its responses stream. Each test drives inserts, taps,
 * removals or sent messages, then checks the recorded outputs by count, position and content. The
 * messenger and observer are fields, and JUnit creates a new instance per test, so every test
 * starts with an empty history. The observer subscribes before any call, so no output is missed.
 */
package com.squareup.sdk.mobilepayments.mockreader

import com.squareup.cardreader.CardBrand
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.PaymentFeatureOutput
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentCompleteResult
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.StandardPaymentMessage
import com.squareup.cardreader.ReaderMessage.ReaderInput
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior.Failure
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior.Success
import com.squareup.sdk.mobilepayments.payment.Card.Brand
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MockReaderCardMessengerTest {
  private val messenger = MockReaderCardMessenger(1, CardreaderIdentifier())
  private val responses = messenger.responses.test()
  private val visa = MockCard(Brand.VISA, Success)

  /**
   * toByteArray defaults to UTF-8, and toList gives a List<Byte> that compares by content,
   * matching the type of cipherText.
   */
  private fun bytes(text: String) = text.toByteArray().toList()

  @Test fun insertCardEmitsPresenceThenAuthRequestOnce() {
    messenger.insertCard(visa)
    // A second insert while a card is still in must add nothing, so the count stays at two.
    messenger.insertCard(MockCard(Brand.JCB, Success))

    responses.assertValueCount(2)
    assertEquals(OnCardPresenceChanged(inserted = true, eligibleForCardOnFile = false), responses.values()[0])
    val auth = responses.values()[1] as OnEmvAuthRequest
    assertEquals(CardBrand.VISA, auth.cardDescription.brand)
    assertEquals("1111", auth.cardDescription.lastFourDigits)
    assertEquals(bytes("visa-card-ok"), auth.cipherText)
  }

  @Test fun tapEmitsContactlessAuthRequestUnlessCardInserted() {
    messenger.startContactlessPayment(MockCard(Brand.DISCOVER, Failure.CardExpired))
    val auth = responses.values().single() as OnContactlessEmvAuthRequest
    assertEquals(CardBrand.DISCOVER, auth.cardDescription.brand)
    assertEquals(bytes("discover-card-expired"), auth.cipherText)

    messenger.insertCard(visa)
    messenger.startContactlessPayment(visa)
    // The total is three: the tap's auth, then the insert's presence change and auth. A tap made
    // while a card is inserted adds nothing.
    responses.assertValueCount(3)
  }

  @Test fun removeCardEmitsPresenceAndAllowsInsertAgain() {
    messenger.insertCard(visa)
    messenger.removeCard()
    messenger.insertCard(visa)

    // Index 2 is the removal: indexes 0 and 1 come from the first insert, and 3 and 4 from the
    // second.
    assertEquals(OnCardPresenceChanged(inserted = false, eligibleForCardOnFile = false), responses.values()[2])
    responses.assertValueCount(5)
  }

  @Test fun processArpcCompletesByTheCardsBehavior() {
    messenger.insertCard(visa)
    messenger.send(PaymentFeatureMessage.ProcessARPC)
    val approved = responses.values().last() as OnPaymentComplete
    assertEquals(OnPaymentCompleteResult.SuccessIccApprove, approved.onPaymentCompleteResult)
    assertEquals(StandardPaymentMessage.Approved, approved.standardPaymentMessage)
    assertEquals(bytes("visa-card-ok"), approved.cipherText)

    // Removal comes first because, as the first test shows, inserting over a present card emits
    // nothing.
    messenger.removeCard()
    messenger.insertCard(MockCard(Brand.AMERICAN_EXPRESS, Failure.CardDeclined))
    messenger.send(PaymentFeatureMessage.ProcessARPC)
    val declined = responses.values().last() as OnPaymentComplete
    assertEquals(OnPaymentCompleteResult.FailureIccDecline, declined.onPaymentCompleteResult)
    assertEquals(StandardPaymentMessage.Declined, declined.standardPaymentMessage)
    assertEquals(bytes("american-express-card-declined"), declined.cipherText)
  }

  /**
   * A new messenger holds no card, so ARPC has nothing to complete.
   */
  @Test fun processArpcWithoutCardThrows() {
    assertThrows<IllegalStateException> { messenger.send(PaymentFeatureMessage.ProcessARPC) }
  }

  @Test fun cancelPaymentReportsSuccess() {
    messenger.send(PaymentFeatureMessage.CancelPayment)

    responses.assertValue(
      PaymentFeatureOutput.PaymentFeatureResult(
        PaymentFeatureOutput.PaymentResult.Success,
        PaymentFeatureMessage.CancelPayment,
      ),
    )
  }

  @Test fun startInteractionEmitsNothingAndOtherInputsThrow() {
    messenger.send(PaymentFeatureMessage.StartEmvPaymentInteraction)
    responses.assertNoValues()

    // Any input outside PaymentFeatureMessage, here an anonymous ReaderInput, must be rejected.
    assertThrows<IllegalArgumentException> { messenger.send(object : ReaderInput {}) }
  }

  @Test fun unsupportedBrandAndBadSwipeThrow() {
    // The reader's brand enum has no OTHER_BRAND, so the tap must throw before it emits anything.
    assertThrows<IllegalArgumentException> { messenger.startContactlessPayment(MockCard(Brand.OTHER_BRAND, Success)) }
    responses.assertNoValues()

    assertThrows<IllegalArgumentException> { messenger.insertCard(MockCard(Brand.VISA, Failure.BadSwipe)) }
    // BadSwipe throws only after the presence change is emitted, so exactly that one value is
    // recorded.
    responses.assertValue(OnCardPresenceChanged(inserted = true, eligibleForCardOnFile = false))
  }

  @Test fun cipherTextJoinsBrandAndBehaviorInKebabCase() {
    // Each enum name is lowercased with underscores turned into hyphens, then the two are joined
    // by a hyphen: "master-card" plus "card-expired".
    assertEquals(
      bytes("master-card-card-expired"),
      messenger.mockreaderCipherText(CardBrand.MASTER_CARD, MockReaderCardData.CARD_EXPIRED),
    )
  }

  @Test fun submitEmitsTheNextOutput() {
    // submit is subscribed before the send and resolves with the next output, whatever input
    // caused it. StartEmvPaymentInteraction emits nothing, so the CancelPayment result completes
    // the Single.
    val submitted = messenger.submit(PaymentFeatureMessage.StartEmvPaymentInteraction).test()
    messenger.send(PaymentFeatureMessage.CancelPayment)

    submitted.assertResult(
      PaymentFeatureOutput.PaymentFeatureResult(
        PaymentFeatureOutput.PaymentResult.Success,
        PaymentFeatureMessage.CancelPayment,
      ),
    )
  }
}
