/*
 * Gives the right-side rows the left-side holders' behaviour unchanged, since their bindings hold
 * the same views, and adds a holder for rows of unknown type that binds nothing.
 */
package conversation

import databinding.RightSayingBinding
import databinding.RightTextBinding
import databinding.UnknownBinding
import model.ConversationItem

class RightTextViewHolder(binding: RightTextBinding) : LeftTextViewHolder(binding)

class RightSayingViewHolder(binding: RightSayingBinding) : LeftSayingViewHolder(binding)

/** A row that shows nothing. */
class UnknownViewHolder(binding: UnknownBinding) : ConversationViewHolder(binding) {
    override fun bind(item: ConversationItem?, position: Int) {}
}
