/*
 * Maps a layout resource id to the binding class written for it, so DataBindingUtil can bind the
 * conversation rows and the history screen without generated code. Only the single-view lookup is
 * served; the lookup of several root views, the tag lookup and the BR-id names give null or 0, so
 * a layout not listed here gets no binding.
 */
package androidx.databinding

import android.view.View
import databinding.ActivityHistoryBinding
import com.cylerex.master.R
import databinding.LeftSayingBinding
import databinding.LeftTextBinding
import databinding.RightSayingBinding
import databinding.RightTextBinding
import databinding.UnknownBinding

/** Hands DataBindingUtil the hand-written binding of each layout. */
class DataBinderMapperImpl : DataBinderMapper() {
    override fun getDataBinder(component: DataBindingComponent?, view: View, layoutId: Int): ViewDataBinding? =
        when (layoutId) {
            R.layout.mol_item_conversation_left_text -> LeftTextBinding(view)
            R.layout.mol_item_conversation_right_text -> RightTextBinding(view)
            R.layout.mol_item_conversation_left_saying -> LeftSayingBinding(view)
            R.layout.mol_item_conversation_right_saying -> RightSayingBinding(view)
            R.layout.mol_item_conversation_unknown -> UnknownBinding(view)
            R.layout.mol_activity_history -> ActivityHistoryBinding(view)
            else -> null
        }

    /**
     * Layouts with several root views are never bound.
     */
    override fun getDataBinder(component: DataBindingComponent?, views: Array<View>, layoutId: Int): ViewDataBinding? = null
    override fun getLayoutId(tag: String?) = 0
    override fun convertBrIdToString(id: Int): String? = null
}
