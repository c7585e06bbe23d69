/*
 * Tests ConversationAdapter inside a HistoryActivity opened on saved rows of types 0, 1 and 5,
 * where the type picks the view holder and 5 gets UnknownViewHolder. One test moves the trailing
 * transient row through countdown, error and tip states, then appends items over it. The other
 * clicks a row's buttons and checks both the view and the HistoryStore.
 */
package conversation

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.cylerex.master.R
import com.cylerex.master.row
import com.cylerex.master.saveConversation
import com.cylerex.master.setUpProvider
import com.cylerex.master.startHistory
import com.cylerex.master.ui.history.HistoryActivity
import model.ConversationItem
import model.HistoryStore
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConversationAdapterTest {
    private lateinit var activity: HistoryActivity
    /**
     * Getters, because activity is only assigned in setUp.
     */
    private val list get() = activity.getBinding().recyclerView
    private val adapter get() = list.adapter as ConversationAdapter

    @Before
    fun setUp() {
        setUpProvider()
        activity = startHistory(saveConversation(Triple(0, "hello", "bonjour"), Triple(1, "no", "non"), Triple(5, "?", "?"))).get()
    }

    /**
     * Returns null for a hidden view, so assertions can tell hidden from empty.
     */
    private fun text(position: Int, id: Int) = activity.row(position).findViewById<TextView>(id).run {
        if (visibility == View.VISIBLE) text.toString() else null
    }

    @Test
    fun showsEachTypeAndTheCountdownErrorAndTipRow() {
        assertEquals(listOf(LeftTextViewHolder::class, RightTextViewHolder::class, UnknownViewHolder::class),
            (0..2).map { activity.row(it); list.findViewHolderForAdapterPosition(it)!!::class })
        assertEquals(listOf("no", "non"), listOf(text(1, R.id.contentText), text(1, R.id.translationText)))

        activity.getViewModel().records.add(ConversationItem(9, 0, "draft", "", transientFlag = Int.MAX_VALUE))
        adapter.startCountDown(false, 10, list)
        // Three saved rows plus the countdown row make four items, with the countdown at position
        // 3.
        assertEquals(listOf(4, "( 10s )", "Listening..."), listOf(adapter.itemCount, text(3, R.id.countDownText), text(3, R.id.contentText)))
        adapter.updateCountDown(7, list)
        assertEquals("( 7s )", text(3, R.id.countDownText))
        // An empty message hides the countdown and shows the default error text.
        adapter.recordError("", list)
        assertEquals(listOf(null, "Translation failed, please try again"), listOf(text(3, R.id.countDownText), text(3, R.id.contentText)))
        adapter.startTipCountDown(true, "say again", "too quiet", list)
        assertEquals(listOf("say again", "too quiet"), listOf(text(3, R.id.contentText), text(3, R.id.tipText)))
        // Appending a record already shown ends with three laid-out rows: the trailing tip row is
        // gone and no duplicate is added.
        adapter.appendItem(activity.getViewModel().records[0], list)
        activity.row(0)
        assertEquals(3, list.childCount)

        val item = ConversationItem(42, 1, "yes", "oui")
        // Appending the same new item twice leaves four items, so the second append adds nothing.
        repeat(2) { adapter.appendItem(item, list) }
        assertEquals(listOf(4, "oui"), listOf(adapter.itemCount, text(3, R.id.translationText)))

        // With null as its first argument the adapter holds only the countdown row it starts.
        val empty = ConversationAdapter(null, activity.getViewModel())
        empty.startCountDown(true, 10, list)
        assertEquals(1, empty.itemCount)
    }

    @Test
    fun rowActionsOpenCollectShareAndDelete() {
        val row = activity.row(0)
        row.performClick()
        // The expanded detail stays open across a full rebind.
        adapter.notifyDataChanged()
        assertEquals(View.VISIBLE, activity.row(0).findViewById<View>(R.id.detailLayout).visibility)

        val store = HistoryStore(activity)
        val id = activity.getViewModel().conversationId
        row.findViewById<View>(R.id.collectButton).performClick()
        assertEquals(R.drawable.mol_face_collected_icon,
            shadowOf(row.findViewById<ImageView>(R.id.collectIcon).drawable).createdFromResId)
        assertEquals(true, store.records(id)[0].collected)

        row.findViewById<View>(R.id.shareButton).performClick()
        val chooser = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The shared text is the content and translation on two lines.
        assertEquals("hello\nbonjour", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT))

        row.findViewById<View>(R.id.deleteButton).performClick()
        assertEquals("no", text(0, R.id.contentText))
        // Delete removes the row from the list and the record from the store.
        assertEquals(listOf("no", "?"), store.records(id).map { it.content })
    }
}
