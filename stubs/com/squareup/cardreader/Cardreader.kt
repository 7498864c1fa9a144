// Stand-in for the card reader library, which no registry serves: only the types and members
// that MockReaderCardMessenger uses.
package com.squareup.cardreader

import com.squareup.cardreaders.CardreaderConnectionId
import io.reactivex.Observable
import io.reactivex.Single
import shadow.com.squareup.Card

/**
 * Declares reader message types and a messenger interface: inputs are payment commands, outputs
 * are payment results and EMV card events, and the messenger offers a response stream, submit
 * returning one output as a Single, and send returning nothing.
 */
interface ReaderMessage {
  interface ReaderInput : ReaderMessage
  interface ReaderOutput : ReaderMessage
}

interface SingleCardreaderMessenger {
  val responses: Observable<ReaderMessage.ReaderOutput>

  fun connectionId(): CardreaderConnectionId

  fun submit(message: ReaderMessage.ReaderInput): Single<ReaderMessage.ReaderOutput>

  fun send(message: ReaderMessage.ReaderInput)
}

interface PaymentFeatureMessage : ReaderMessage.ReaderInput {
  data object StartEmvPaymentInteraction : PaymentFeatureMessage
  data object ProcessARPC : PaymentFeatureMessage
  data object CancelPayment : PaymentFeatureMessage
}

interface PaymentFeatureOutput : ReaderMessage.ReaderOutput {
  data class PaymentFeatureResult(
    val result: PaymentResult,
    val message: PaymentFeatureMessage,
  ) : PaymentFeatureOutput

  enum class PaymentResult { Success }

  enum class CardAction { None }

  interface EmvPaymentFeatureOutput : PaymentFeatureOutput {
    data class OnCardPresenceChanged(
      val inserted: Boolean,
      val eligibleForCardOnFile: Boolean,
    ) : EmvPaymentFeatureOutput

    data class OnEmvAuthRequest(
      val cardDescription: CardDescription,
      val cipherText: List<Byte>,
    ) : EmvPaymentFeatureOutput

    data class OnContactlessEmvAuthRequest(
      val cardDescription: CardDescription,
      val cipherText: List<Byte>,
    ) : EmvPaymentFeatureOutput

    data class OnPaymentComplete(
      val cipherText: List<Byte>,
      val onPaymentCompleteResult: OnPaymentCompleteResult,
      val shouldDisplayAppSelection: Boolean,
      val cardDescription: CardDescription,
      val standardPaymentMessage: StandardPaymentMessage,
      val printerReaderMessages: List<String>,
      val cardAction: CardAction,
    ) : EmvPaymentFeatureOutput

    enum class OnPaymentCompleteResult { SuccessIccApprove, FailureIccDecline }

    enum class StandardPaymentMessage { Approved, Declined }
  }
}

data class CardDescription(
  val brand: CardBrand,
  val lastFourDigits: String,
  val cardholderName: String,
  val issuerBank: CardIssuerBank,
  val entryMethod: String?,
  val nameOnCard: String?,
  val bin: String?,
  val financial: Boolean?,
  val emv: Boolean?,
)

enum class CardIssuerBank { BANK_UNKNOWN }

typealias CardBrand = Card.Brand
