/*
 * Base holder for conversation rows: subclasses must bind a possibly null item, and the countdown
 * and error updates do nothing unless overridden.
 */
package conversation

import androidx.databinding.ViewDataBinding
import androidx.recyclerview.widget.RecyclerView
import model.ConversationItem

abstract class ConversationViewHolder(binding: ViewDataBinding) : RecyclerView.ViewHolder(binding.root) {

    abstract fun bind(item: ConversationItem?, position: Int)

    open fun bindCountDown(countDown: Int) {

    }

    open fun bindError(content: String?, tip: String?) {

    }
}
