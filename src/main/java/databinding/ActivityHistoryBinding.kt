/*
 * Finds the history screen's toolbar and list once, when the binding is built; viewModel is a
 * plain field, bound by no expression.
 */
package databinding

import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.cylerex.master.R
import com.cylerex.master.ui.history.HistoryViewModel

class ActivityHistoryBinding(root: View) : HandBinding(root) {
    val toolbar: Toolbar = root.findViewById(R.id.toolbar)
    val recyclerView: RecyclerView = root.findViewById(R.id.recyclerView)
    var viewModel: HistoryViewModel? = null
}
