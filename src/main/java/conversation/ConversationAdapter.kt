/*
 * Drives a conversation list from ConversationItem rows plus, while countDownEnabled is non-null,
 * one trailing row showing the live listening state on the left or right. The start, append and
 * error methods strip transient items and set the shared fields countDownEnabled, countDown,
 * errorMessage and tipMessage, which onBindViewHolder reads. updateCountDown and recordError reach
 * a fully visible trailing row through the saying holders cached in onCreateViewHolder, and
 * otherwise request a rebind.
 */
package conversation

import android.annotation.SuppressLint
import android.graphics.Rect
import android.view.View
import android.util.Log
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import util.StringHelper
import databinding.LeftSayingBinding
import databinding.LeftTextBinding
import databinding.RightSayingBinding
import databinding.RightTextBinding
import databinding.UnknownBinding
import com.cylerex.master.R
import model.ConversationItem

class ConversationAdapter(private var items: ArrayList<ConversationItem>?, private val viewModel: ConversationViewModel) :
    RecyclerView.Adapter<ConversationViewHolder>() {
    /** Shows the view model's rows under the list's [name]. */
    constructor(viewModel: ConversationViewModel, name: String) : this(viewModel.records, viewModel)

    /** Spaces the rows by [space] pixels. */
    class ItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            // Only the bottom offset is set, so each row, the last one included, gets the gap
            // below it.
            outRect.bottom = space
        }
    }

    /**
     * Null means there is no trailing row; true picks the left saying layout and false the right
     * one.
     */
    var countDownEnabled: Boolean? = null
        private set
    private var countDown: Int? = null
    /**
     * Passed as bindError's tip on rebind; onBindViewHolder calls bindError only when this is
     * non-null.
     */
    private var errorMessage: String? = null
    private var tipMessage: String? = null
    /**
     * These hold the most recently created saying holders, so countdown and error updates can
     * reach the visible trailing row without a rebind.
     */
    private var leftSayingHolder: LeftSayingViewHolder? = null
    private var rightSayingHolder: RightSayingViewHolder? = null


    /**
     * Positions inside the list use the item's type, and the position past the end is the trailing
     * row. Example: five items with countDownEnabled true give itemCount 6, and position 5 returns
     * 3.
     */
    override fun getItemViewType(position: Int): Int {
        val item = if (position in 0 until (items?.size ?: 0)) items?.get(position) else null

        if (item !== null) {
            return when (item.type) {
                0 -> {
                    1
                }
                1 -> {
                    2
                }
                else -> {
                    0
                }
            }
        } else {
            if (countDownEnabled != null) {
                return if (countDownEnabled!!) {
                    3
                } else {
                    4
                }
            }
        }
        return 0
    }

    override fun getItemCount(): Int {
        val count = (items?.size ?: 0)
        return if (countDownEnabled != null) count + 1 else count
    }

    @SuppressLint("NotifyDataSetChanged")
    fun setItems(items: ArrayList<ConversationItem>?, notifyDataChanged: Boolean = true) {
        this.items = items
        if (notifyDataChanged) {
            notifyDataSetChanged()
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun startCountDown(left: Boolean?, maxSeconds: Int?, recyclerView: RecyclerView) {
        removeTransientItems()
        countDownEnabled = left
        countDown = maxSeconds
        errorMessage = null
        // itemCount already counts the trailing row here, because countDownEnabled was set just
        // above.
        recyclerView.scrollToPosition(itemCount - 1)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun startTipCountDown(left: Boolean?, content: String?, tip: String?, recyclerView: RecyclerView) {
        removeTransientItems()
        countDownEnabled = left
        countDown = null
        tipMessage = content
        errorMessage = tip
        recyclerView.scrollToPosition(itemCount - 1)
        notifyDataSetChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    fun appendItem(item: ConversationItem?, recyclerView: RecyclerView) {
        removeTransientItems()
        countDownEnabled = null
        countDown = null
        tipMessage = null
        errorMessage = null
        item?.let { item ->
            items?.let { list ->
                val iterator: ListIterator<ConversationItem> = list.listIterator(list.size)

                var found: ConversationItem? = null
                while (iterator.hasPrevious()) {
                    val msg = iterator.previous()
                    if (msg.id == item.id) {
                        found = msg
                        break
                    }
                }
                // return@let leaves only the inner list lambda, so a duplicate is skipped but the
                // scroll and refresh below still run.
                if (found != null) { return@let }
                list.add(item)
            }
        }
        recyclerView.scrollToPosition(itemCount - 1)
        notifyDataSetChanged()
    }

    /**
     * If a trailing row exists and a LinearLayoutManager reports that it is not fully visible, the
     * row is rebound and reads countDown in onBindViewHolder; otherwise the cached holder is
     * updated in place. Example: itemCount 6 with last fully visible position 4 gives
     * notifyItemChanged(5).
     */
    fun updateCountDown(time: Int?, recyclerView: RecyclerView) {
        countDown = time
        countDownEnabled?.let { left ->
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
                Log.v("FaceToFace",
                    "updateCountDown, lastPosition:" + lastVisiblePosition +
                            ", count:" + (itemCount - 1)
                )
                if (lastVisiblePosition != itemCount - 1) {
                    notifyItemChanged(itemCount - 1)
                    return
                }
            }
            val holder = if (left) leftSayingHolder else rightSayingHolder
            time?.let { holder?.bindCountDown(it) }
        }
    }

    /**
     * An empty message becomes the R.string.v_text_translat_error text. countDown is kept, so a
     * rebind binds the countdown and then the error over it. The direct call passes the message as
     * content, while a rebind passes tipMessage, now null, as content and the message as tip,
     * which the left holder then shows as content.
     */
    fun recordError(errorMsgParam: String, recyclerView: RecyclerView) {

        val errorMsg = if (errorMsgParam.isEmpty()) {
            StringHelper.getText(R.string.v_text_translat_error, recyclerView.context, viewModel.defaultText(),
                    "Please try again later")
        } else {
            errorMsgParam
        }
        removeTransientItems()
        errorMessage = errorMsg
        tipMessage = null
        countDownEnabled?.let { left ->
            val layoutManager = recyclerView.layoutManager
            if (layoutManager is LinearLayoutManager) {
                val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
                Log.v("FaceToFace",
                    "recordError, lastPosition:" + lastVisiblePosition +
                    ", count:" + (itemCount - 1))
                if (lastVisiblePosition != itemCount - 1) {
                    notifyItemChanged(itemCount - 1)
                    return
                }
            }
            val holder = if (left) leftSayingHolder else rightSayingHolder
            holder?.bindError(errorMsg, null)
        }
    }


    @SuppressLint("NotifyDataSetChanged")
    fun notifyDataChanged() {
        notifyDataSetChanged()
    }

    /**
     * Each layout gets the shared view model, and saying holders are also stored in
     * leftSayingHolder or rightSayingHolder for direct updates.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {

        val inflater = LayoutInflater.from(parent.context)

        return when (viewType) {
            1 -> {
                val binding: LeftTextBinding = DataBindingUtil.inflate(inflater, R.layout.mol_item_conversation_left_text,
                    parent, false)
                binding.viewModel = viewModel

                return LeftTextViewHolder(binding)
            }
            2 -> {
                val binding: RightTextBinding = DataBindingUtil.inflate(inflater, R.layout.mol_item_conversation_right_text,
                    parent, false)
                binding.viewModel = viewModel
                return RightTextViewHolder(binding)
            }
            3 -> {
                val binding: LeftSayingBinding = DataBindingUtil.inflate(inflater, R.layout.mol_item_conversation_left_saying,
                    parent, false)
                binding.viewModel = viewModel
                return LeftSayingViewHolder(binding).also { holder ->
                    leftSayingHolder = holder
                }
            }
            4 -> {
                val binding: RightSayingBinding = DataBindingUtil.inflate(inflater, R.layout.mol_item_conversation_right_saying,
                    parent, false)
                binding.viewModel = viewModel
                return RightSayingViewHolder(binding).also { holder ->
                    rightSayingHolder = holder
                }
            }
            else -> {
                val binding: UnknownBinding = DataBindingUtil.inflate(inflater, R.layout.mol_item_conversation_unknown,
                    parent, false)
                binding.initialize()
                return UnknownViewHolder(binding)
            }
        }
    }

    /**
     * The trailing row gets a null item. While it is active, every holder gets the countdown and
     * error calls, which the base class ignores; the error comes second, so it replaces the
     * countdown on the left saying row.
     */
    override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
        val item = if (position in 0 until (items?.size ?: 0)) items?.get(position) else null
        holder.bind(item, position)
        countDownEnabled?.let {
            countDown?.let { holder.bindCountDown(it) }
            errorMessage?.let { holder.bindError(tipMessage, it) }
        }
    }

    /**
     * Removes the placeholder items flagged with Int.MAX_VALUE or Int.MAX_VALUE - 1.
     */
    fun removeTransientItems() {
        val tempItems = ArrayList<ConversationItem>()
        items?.forEach {
            if (it.transientFlag == Int.MAX_VALUE || it.transientFlag == Int.MAX_VALUE - 1) {
                tempItems.add(it)
            }
        }
        if (tempItems.isNotEmpty()) {
            items?.removeAll(tempItems)
        }
    }
}
