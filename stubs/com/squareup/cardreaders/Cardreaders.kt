// Stand-in for the card reader library, which no registry serves: only the types and members
// that MockReaderCardMessenger uses.
package com.squareup.cardreaders

class CardreaderIdentifier

data class CardreaderConnectionId(
  val connectionId: Int,
  val identifier: CardreaderIdentifier,
)
