// Stand-in for the card reader library, which no registry serves: only the types and members
// that MockReaderCardMessenger uses.
package shadow.com.squareup

class Card {
  enum class Brand {
    VISA,
    MASTER_CARD,
    AMERICAN_EXPRESS,
    DISCOVER,
    DISCOVER_DINERS,
    JCB,
    UNION_PAY,
    SQUARE_GIFT_CARD_V2,
    INTERAC,
    SQUARE_CAPITAL_CARD,
  }
}
