/*
 * Renders the left trailing row, which shows listening progress or an error; bind does nothing
 * because this row has no item.
 */
package conversation

import android.util.Log
import android.view.View
import databinding.LeftSayingBinding
import com.cylerex.master.R
import model.ConversationItem
import util.StringHelper
import java.util.Locale

open class LeftSayingViewHolder(private val binding: LeftSayingBinding) : ConversationViewHolder(binding) {

    override fun bind(item: ConversationItem?, position: Int) {
    }

    override fun bindCountDown(countDown: Int) {
        // Example: 7 gives "( 7s )", which also goes into the view model's countdown live data.
        var timeCount = "( ${countDown}s )"
        Log.i("FaceToFace", "bindCount: timeCount:$timeCount")

        // A countdown hides any tip left over from an earlier error.
        binding.tipText.visibility = View.GONE
        binding.tipIcon.visibility = View.GONE

        binding.viewModel?.countDownLiveData()?.value = timeCount
        binding.countDownText.text = timeCount
        binding.countDownText.visibility = View.VISIBLE
        // The listening prompt uses the view model's language tag, or the device default if that
        // is missing; an empty prompt clears the content.
        var tag = binding.viewModel?.languageLiveData()?.value?.toLanguageTag()
        if (tag.isNullOrEmpty()) {
            tag = Locale.getDefault().toLanguageTag()
        }
        val listenTxt = StringHelper.getText(R.string.v_listen, binding.root.context, tag)
        if (listenTxt.isNullOrEmpty()) {
            timeCount = ""
        } else {
            timeCount = "$listenTxt..."
        }

        binding.contentText.text = timeCount
    }

    override fun bindError(content: String?, tip: String?) {
        Log.i("FaceToFace", "recordError, left, contentMsg:" + content + ", tipMessage:" + tip)

        binding.countDownText.visibility = View.GONE
        // The tip line shows only when both strings are non-empty; otherwise content shows
        // whichever one is non-null, content first.
        if (tip.isNullOrEmpty() || content.isNullOrEmpty()) {
            binding.tipText.visibility = View.GONE
            binding.tipIcon.visibility = View.GONE
            binding.contentText.text = content ?: tip ?: ""
        } else {
            binding.contentText.text = content
            binding.tipText.text = tip
            binding.tipText.visibility = View.VISIBLE
            binding.tipIcon.visibility = View.VISIBLE
        }
    }
}
