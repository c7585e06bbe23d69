/*
 * Binds a left text row: original and translated text, the collect icon, expandable details,
 * replay controls and a voice icon that animates when this row is the one playing. Listeners are
 * set anew on each bind and capture that bind's item and position.
 */
package conversation

import android.graphics.drawable.AnimationDrawable
import android.view.View
import databinding.LeftTextBinding
import com.cylerex.master.R
import model.ConversationItem
import viewmodel.CodeSender

open class LeftTextViewHolder(private val binding: LeftTextBinding) : ConversationViewHolder(binding) {

    override fun bind(item: ConversationItem?, position: Int) {
        // A null item leaves the views as the previous binding left them.
        val msg = item ?: return

        binding.contentText.text = msg.content
        binding.translationText.text = msg.translation
        if (msg.collected) {
            binding.collectIcon.setImageResource(R.drawable.mol_face_collected_icon)
        } else {
            binding.collectIcon.setImageResource(R.drawable.mol_face_collect_icon)
        }
        if (binding.viewModel?.shouldShowDetail(msg) == true) {
            binding.detailLayout.visibility = View.VISIBLE
        } else {
            binding.detailLayout.visibility = View.GONE
        }
        // Toggles on the current visibility and reports it through setExpanded; on the next bind,
        // shouldShowDetail decides the visibility again.
        binding.root.setOnClickListener {
            if (binding.detailLayout.visibility == View.VISIBLE) {
                binding.detailLayout.visibility = View.GONE
                binding.viewModel?.setExpanded(msg, false)
            } else {
                binding.detailLayout.visibility = View.VISIBLE
                binding.viewModel?.setExpanded(msg, true)
            }
        }
        if (msg.showReplay) {
            binding.voiceIcon.visibility = View.VISIBLE
            binding.replayButton.visibility = View.VISIBLE
        } else {
            binding.voiceIcon.visibility = View.GONE
            binding.replayButton.visibility = View.GONE
        }
        binding.collectButton.setOnClickListener {
            binding.viewModel?.onCollect(msg)
            // The icon is re-read from msg.collected after onCollect, so it changes only if that
            // call updates this item.
            if (msg.collected) {
                binding.collectIcon.setImageResource(R.drawable.mol_face_collected_icon)
            } else {
                binding.collectIcon.setImageResource(R.drawable.mol_face_collect_icon)
            }
        }
        binding.shareButton.setOnClickListener {
            binding.viewModel?.onShare(msg)
        }
        binding.deleteButton.setOnClickListener {
            binding.viewModel?.onDelete(msg)
        }
        binding.replayButton.setOnClickListener {
            // Passes the position from the bind that set this listener.
            binding.viewModel?.onReplay(msg, position)
        }
        // Elvis binds tighter than ==, so with no view model the index is -1 and never matches;
        // the animation runs only while the state is PLAYING.
        if (position == binding.viewModel?.currentIndex() ?: -1) {
            if (binding.viewModel?.stateLiveData()?.value?.state() == CodeSender.State.PLAYING) {
                binding.voiceIcon.setImageResource(R.drawable.mol_voice_start_anim)
                (binding.voiceIcon.drawable as AnimationDrawable).start()
            } else {
                binding.voiceIcon.setImageResource(R.drawable.mol_face_left_play_normal)
            }
        } else {
            binding.voiceIcon.setImageResource(R.drawable.mol_face_left_play_normal)
        }
    }


}
