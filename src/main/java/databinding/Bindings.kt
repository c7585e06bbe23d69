/*
 * Bindings written by hand, which DataBinderMapperImpl hands out by layout. HandBinding tags the
 * root view so the binding can be found again from that view, and turns each binding hook into a
 * no-op, so the view holders set the views themselves. Each subclass looks up its views once, when
 * it is built; the right-side bindings reuse the left ones, so their layouts must hold the same
 * ids.
 */
package databinding

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.databinding.DataBindingComponent
import androidx.databinding.ViewDataBinding
import com.cylerex.master.R
import conversation.ConversationViewModel

/** Base of the hand-written bindings: the views are found once, and nothing is bound by expressions. */
abstract class HandBinding(root: View) : ViewDataBinding(null as DataBindingComponent?, root, 0) {
    init {
        setRootTag(root)
    }

    /**
     * Returning false means no change to an observed field ever schedules a rebind.
     */
    override fun onFieldChange(localFieldId: Int, `object`: Any?, fieldId: Int) = false
    /**
     * False tells the caller that no variable was taken, so variables set by id have no effect.
     */
    override fun setVariable(variableId: Int, value: Any?) = false
    override fun executeBindings() {}
    override fun invalidateAll() {}
    override fun hasPendingBindings() = false
}

open class LeftTextBinding(root: View) : HandBinding(root) {
    /**
     * findViewById gives null for an id the layout lacks, and the non-null type then makes
     * construction throw a NullPointerException.
     */
    val contentText: TextView = root.findViewById(R.id.contentText)
    val translationText: TextView = root.findViewById(R.id.translationText)
    val collectIcon: ImageView = root.findViewById(R.id.collectIcon)
    val voiceIcon: ImageView = root.findViewById(R.id.voiceIcon)
    val detailLayout: View = root.findViewById(R.id.detailLayout)
    val replayButton: View = root.findViewById(R.id.replayButton)
    val collectButton: View = root.findViewById(R.id.collectButton)
    val shareButton: View = root.findViewById(R.id.shareButton)
    val deleteButton: View = root.findViewById(R.id.deleteButton)
    var viewModel: ConversationViewModel? = null
}

class RightTextBinding(root: View) : LeftTextBinding(root)

open class LeftSayingBinding(root: View) : HandBinding(root) {
    val contentText: TextView = root.findViewById(R.id.contentText)
    val countDownText: TextView = root.findViewById(R.id.countDownText)
    val tipText: TextView = root.findViewById(R.id.tipText)
    val tipIcon: ImageView = root.findViewById(R.id.tipIcon)
    var viewModel: ConversationViewModel? = null
}

class RightSayingBinding(root: View) : LeftSayingBinding(root)

class UnknownBinding(root: View) : HandBinding(root) {
    /** The row shows nothing, so there is nothing to set up. */
    fun initialize() {}
}
