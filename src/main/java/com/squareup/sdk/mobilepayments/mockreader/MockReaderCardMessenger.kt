/*
 * Simulates a card reader. insertCard or startContactlessPayment turns a MockCard into an
 * auth-request output, and a later ProcessARPC input turns the same card into a payment-complete
 * output. Every output goes through one PublishRelay exposed as responses, so only subscribers
 * present when an output is emitted see it. The card's brand picks a fixed CardDescription. Its
 * behavior picks the success, expired or declined variant and a byte payload from
 * mockreaderCipherText. A card must be inserted or tapped before ProcessARPC is sent, since that
 * step reads the card kept from the earlier call.
 */
package com.squareup.sdk.mobilepayments.mockreader

import androidx.annotation.VisibleForTesting
import com.jakewharton.rxrelay2.PublishRelay
import com.squareup.cardreader.CardBrand
import com.squareup.cardreader.CardDescription
import com.squareup.cardreader.CardIssuerBank
import com.squareup.cardreader.PaymentFeatureMessage
import com.squareup.cardreader.PaymentFeatureOutput
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnContactlessEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnEmvAuthRequest
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentCompleteResult.FailureIccDecline
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentCompleteResult.SuccessIccApprove
import com.squareup.cardreader.PaymentFeatureOutput.EmvPaymentFeatureOutput.StandardPaymentMessage
import com.squareup.cardreader.ReaderMessage
import com.squareup.cardreader.ReaderMessage.ReaderInput
import com.squareup.cardreader.ReaderMessage.ReaderOutput
import com.squareup.cardreader.SingleCardreaderMessenger
import com.squareup.cardreaders.CardreaderConnectionId
import com.squareup.cardreaders.CardreaderIdentifier
import com.squareup.sdk.mobilepayments.mockreader.MockReaderCardData.CARD_DECLINED
import com.squareup.sdk.mobilepayments.mockreader.MockReaderCardData.CARD_EXPIRED
import com.squareup.sdk.mobilepayments.mockreader.MockReaderCardData.CARD_OK
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCard
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior.Failure
import com.squareup.sdk.mobilepayments.mockreader.readers.MockCardBehavior.Success
import com.squareup.sdk.mobilepayments.payment.Card.Brand.AMERICAN_EXPRESS
import com.squareup.sdk.mobilepayments.payment.Card.Brand.CHINA_UNIONPAY
import com.squareup.sdk.mobilepayments.payment.Card.Brand.DISCOVER
import com.squareup.sdk.mobilepayments.payment.Card.Brand.DISCOVER_DINERS
import com.squareup.sdk.mobilepayments.payment.Card.Brand.INTERAC
import com.squareup.sdk.mobilepayments.payment.Card.Brand.JCB
import com.squareup.sdk.mobilepayments.payment.Card.Brand.MASTERCARD
import com.squareup.sdk.mobilepayments.payment.Card.Brand.SQUARE_CAPITAL_CARD
import com.squareup.sdk.mobilepayments.payment.Card.Brand.SQUARE_GIFT_CARD
import com.squareup.sdk.mobilepayments.payment.Card.Brand.VISA
import io.reactivex.Observable
import io.reactivex.Single
import java.util.Locale
import shadow.com.squareup.Card.Brand

/**
 * Maps [MockCard]s to mock [ReaderMessage]s and emits them on [responses].
 */
class MockReaderCardMessenger(
  connectionId: Int,
  identifier: CardreaderIdentifier
) : SingleCardreaderMessenger {
  /**
   * Built once from the constructor arguments and returned unchanged by every connectionId call.
   */
  private val cardreaderConnectionId = CardreaderConnectionId(connectionId, identifier)

  /**
   * A hot relay with no replay or buffering: an output accepted while nothing subscribes is
   * dropped. It never emits a terminal event, so subscribers stay attached until they dispose.
   */
  private val paymentRelay = PublishRelay.create<ReaderOutput>()
  override val responses: Observable<ReaderOutput> = paymentRelay

  /**
   * Set by insertCard and startContactlessPayment and read by ProcessARPC. removeCard leaves it
   * set, so a later ProcessARPC still completes with the last card.
   */
  private var currentMockCard: MockCard? = null
  /**
   * Guards insertCard against a second insert until removeCard resets it. It is public and
   * writable, so outside code can change it directly. startContactlessPayment only reads it.
   */
  var cardInserted = false

  override fun connectionId(): CardreaderConnectionId = cardreaderConnectionId

  /**
   * The message is ignored; the returned Single emits the next output on the shared relay.
   */
  override fun submit(message: ReaderInput): Single<ReaderOutput> {
    // firstOrError subscribes only when the returned Single is subscribed, so it receives the next
    // output emitted after that moment. If nothing is emitted, the Single never completes, because
    // the relay never terminates.
    return responses.firstOrError()
  }

  /**
   * Only three input types are handled; any other input throws IllegalArgumentException
   * synchronously on the caller's thread.
   */
  override fun send(message: ReaderInput) {
    when (message) {
      is PaymentFeatureMessage.StartEmvPaymentInteraction -> {
        // no-op
      }
      is PaymentFeatureMessage.ProcessARPC -> {
        // Throws if no card has been inserted or tapped on this messenger yet.
        val mockCard = currentMockCard ?: throw IllegalStateException("Mock card cannot be null")

        // The relay emits synchronously, so subscribers react to OnPaymentComplete inside this
        // send call.
        paymentRelay.accept(paymentComplete(mockCard))
      }
      is PaymentFeatureMessage.CancelPayment -> {
        // Cancel always reports success whether or not a card is present, and it clears neither
        // the stored card nor the inserted flag.
        paymentRelay.accept(
          PaymentFeatureOutput.PaymentFeatureResult(
            PaymentFeatureOutput.PaymentResult.Success,
            PaymentFeatureMessage.CancelPayment
          )
        )
      }
      else -> throw IllegalArgumentException("Unsupported ReaderInput: $message")
    }
  }

  fun insertCard(mockCard: MockCard) {
    // A second insert while a card is in is ignored: nothing is emitted and the first card is
    // kept.
    if (cardInserted) {
      return
    }

    cardInserted = true

    currentMockCard = mockCard

    // The presence change is emitted before the auth request, so subscribers see the card arrive
    // before they are asked to authorize it.
    paymentRelay.accept(PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged(true, eligibleForCardOnFile = false))

    // May throw for an unsupported brand or for BadSwipe; by then the flag and stored card are
    // already set and the presence event already sent.
    paymentRelay.accept(toOnEmvAuthRequest(mockCard))
  }

  fun removeCard() {
    // Emits a removal event even when no card was inserted, and keeps the stored card.
    cardInserted = false

    paymentRelay.accept(PaymentFeatureOutput.EmvPaymentFeatureOutput.OnCardPresenceChanged(
      inserted = false,
      eligibleForCardOnFile = false
    ))
  }

  fun startContactlessPayment(mockCard: MockCard) {
    // A tap is ignored while a chip card is inserted. A tap never sets cardInserted, so repeated
    // taps each emit a new auth request and replace the stored card.
    if (cardInserted) {
      return
    }

    currentMockCard = mockCard
    paymentRelay.accept(toOnContactlessAuthRequest(mockCard))
  }

  /**
   * Joins the brand's enum name and the behavior's string form with a hyphen. Lowercasing with the
   * root locale keeps the result the same on every device language. It then turns underscores into
   * hyphens and returns the UTF-8 bytes. For example, a brand named MASTER_CARD with behavior text
   * CARD_OK gives the bytes of master-card-card-ok.
   */
  @VisibleForTesting
  fun mockreaderCipherText(brand: Brand, behavior: MockReaderCardData): List<Byte> {
    return "${brand.name}-$behavior"
      .lowercase(Locale.ROOT)
      .replace('_', '-')
      .toByteArray()
      .toList()
  }

  /**
   * Each supported brand maps to a fixed description with an unknown issuer bank and no entry
   * method, BIN, financial or EMV data. Last-four digits repeat across brands: VISA, INTERAC and
   * SQUARE_CAPITAL_CARD all use 1111. Any other brand throws IllegalArgumentException.
   */
  private fun mockCardToMockCardDescription(mockCard: MockCard): CardDescription {
    return when (mockCard.brand) {
      VISA -> CardDescription(
        brand = CardBrand.VISA,
        lastFourDigits = "1111",
        cardholderName = "Bart Simpson",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      // The reader-side brand is MASTER_CARD, not MASTERCARD. Payloads are built from the
      // description's brand, so this spelling is what appears in the cipher text.
      MASTERCARD -> CardDescription(
        brand = CardBrand.MASTER_CARD,
        lastFourDigits = "5100",
        cardholderName = "Jane Doe",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      AMERICAN_EXPRESS -> CardDescription(
        brand = CardBrand.AMERICAN_EXPRESS,
        lastFourDigits = "0009",
        cardholderName = "Marge Simpson",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      DISCOVER -> CardDescription(
        brand = CardBrand.DISCOVER,
        lastFourDigits = "0004",
        cardholderName = "Homer Simpson",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      DISCOVER_DINERS -> CardDescription(
        brand = CardBrand.DISCOVER_DINERS,
        lastFourDigits = "0004",
        cardholderName = "John Doe",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      JCB -> CardDescription(
        brand = CardBrand.JCB,
        lastFourDigits = "5841",
        cardholderName = "Ned Flanders",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      // Here and for the gift card, the reader-side brand name also differs from the SDK brand
      // name, which changes the payload mockreaderCipherText produces.
      CHINA_UNIONPAY -> CardDescription(
        brand = CardBrand.UNION_PAY,
        lastFourDigits = "0000",
        cardholderName = "Dana Sample",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      SQUARE_GIFT_CARD -> CardDescription(
        brand = CardBrand.SQUARE_GIFT_CARD_V2,
        lastFourDigits = "0000",
        cardholderName = "Nelson Muntz",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      INTERAC -> CardDescription(
        brand = CardBrand.INTERAC,
        lastFourDigits = "1111",
        cardholderName = "Allison Taylor",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      SQUARE_CAPITAL_CARD -> CardDescription(
        brand = CardBrand.SQUARE_CAPITAL_CARD,
        lastFourDigits = "1111",
        cardholderName = "Ralph Wiggum",
        issuerBank = CardIssuerBank.BANK_UNKNOWN,
        entryMethod = null,
        nameOnCard = null,
        bin = null,
        financial = null,
        emv = null,
      )
      else -> throw IllegalArgumentException("Unsupported MockCardBrand: ${mockCard.brand}")
    }
  }

  /**
   * The description lookup runs first, so an unsupported brand throws before the behavior is
   * checked. The behavior then picks the response variant, paired with a payload whose second part
   * matches it. BadSwipe has no variant here and throws IllegalArgumentException.
   */
  private fun toOnEmvAuthRequest(mockCard: MockCard): OnEmvAuthRequest {
    val description = mockCardToMockCardDescription(mockCard)
    return when (mockCard.behavior) {
      is Success -> MockReaderResponses.EmvAuth.Success(
        description,
        mockreaderCipherText(description.brand, CARD_OK)
      ).response
      is Failure.CardExpired -> MockReaderResponses.EmvAuth.Expired(
        description,
        mockreaderCipherText(description.brand, CARD_EXPIRED)
      ).response
      is Failure.CardDeclined -> MockReaderResponses.EmvAuth.Declined(
        description,
        mockreaderCipherText(description.brand, CARD_DECLINED)
      ).response
      else -> throw IllegalArgumentException("Unsupported MockCardBehavior: ${mockCard.behavior}")
    }
  }

  /**
   * Same mapping as toOnEmvAuthRequest but with the contactless response set, so the same brands
   * and behaviors throw.
   */
  private fun toOnContactlessAuthRequest(mockCard: MockCard): OnContactlessEmvAuthRequest {
    val description = mockCardToMockCardDescription(mockCard)
    return when (mockCard.behavior) {
      is Success -> MockReaderResponses.ContactlessAuth.Success(
        description,
        mockreaderCipherText(description.brand, CARD_OK)
      ).response
      is Failure.CardExpired -> MockReaderResponses.ContactlessAuth.Expired(
        description,
        mockreaderCipherText(description.brand, CARD_EXPIRED)
      ).response
      is Failure.CardDeclined -> MockReaderResponses.ContactlessAuth.Declined(
        description,
        mockreaderCipherText(description.brand, CARD_DECLINED)
      ).response
      else -> throw IllegalArgumentException("Unsupported MockCardBehavior: ${mockCard.behavior}")
    }
  }

  /**
   * Builds the final result from the stored card alone. The three behavior mappings below keep
   * payload, result and message consistent: CardExpired, for example, gives a CARD_EXPIRED
   * payload, FailureIccDecline and Declined. No printer messages or card action are requested.
   */
  private fun paymentComplete(mockCard: MockCard) =
    PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentComplete(
      cipherText = mockreaderCipherText(mockCardToMockCardDescription(mockCard).brand, mockCard.behavior.toMockReaderCardData()),
      onPaymentCompleteResult = mockCard.behavior.toOnPaymentCompleteResult(),
      shouldDisplayAppSelection = false,
      cardDescription = mockCardToMockCardDescription(mockCard),
      standardPaymentMessage = mockCard.behavior.toStandardMessage(),
      printerReaderMessages = listOf(),
      cardAction = PaymentFeatureOutput.CardAction.None
    )

  /**
   * This when has no else, so the compiler requires every MockCardBehavior case to be listed; a
   * new case must be added here and in the next two mappings.
   */
  private fun MockCardBehavior.toMockReaderCardData(): MockReaderCardData {
    return when (this) {
      MockCardBehavior.Success -> CARD_OK
      MockCardBehavior.Failure.CardExpired -> CARD_EXPIRED
      MockCardBehavior.Failure.CardDeclined -> CARD_DECLINED
      // use the same declined one for bad swipe
      MockCardBehavior.Failure.BadSwipe -> CARD_DECLINED
    }
  }

  /**
   * Every failure, expiry included, collapses to the same ICC decline; only Success approves.
   */
  private fun MockCardBehavior.toOnPaymentCompleteResult(): PaymentFeatureOutput.EmvPaymentFeatureOutput.OnPaymentCompleteResult {
    return when (this) {
      MockCardBehavior.Success -> SuccessIccApprove
      MockCardBehavior.Failure.CardExpired -> FailureIccDecline
      MockCardBehavior.Failure.CardDeclined -> FailureIccDecline
      // use the same declined one for bad swipe
      MockCardBehavior.Failure.BadSwipe -> FailureIccDecline
    }
  }

  /**
   * Agrees with toOnPaymentCompleteResult: only Success yields Approved, and every failure yields
   * Declined.
   */
  private fun MockCardBehavior.toStandardMessage(): PaymentFeatureOutput.EmvPaymentFeatureOutput.StandardPaymentMessage {
    return when (this) {
      MockCardBehavior.Success -> StandardPaymentMessage.Approved
      MockCardBehavior.Failure.CardExpired -> StandardPaymentMessage.Declined
      MockCardBehavior.Failure.CardDeclined -> StandardPaymentMessage.Declined
      // use the same declined one for bad swipe
      MockCardBehavior.Failure.BadSwipe -> StandardPaymentMessage.Declined
    }
  }
}
