/*
 * Shows a saved conversation as a list and controls speech playback of its entries. setupViews
 * passes the HISTORY_ID extra to the view model and wires the RecyclerView to a
 * ConversationAdapter that reads from the same view model. It also loads the history, takes audio
 * focus and resets the play state. init loads the records and observes records and play state to
 * refresh rows. Leaving through the toolbar or back returns RESULT_OK with the star flag and stops
 * speech, while onPause ends playback.
 */
package com.cylerex.master.ui.history

import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.util.Log
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.SimpleItemAnimator
import databinding.ActivityHistoryBinding
import databinding.BaseActivity
import com.blankj.utilcode.util.SizeUtils
import com.cylerex.master.R
import com.cylerex.translate.face.TranslateService
import conversation.ConversationAdapter
import viewmodel.CodeSender
import app.util.DeviceUtils
import kotlinx.coroutines.launch

class HistoryActivity : BaseActivity<ActivityHistoryBinding>() {
    val viewModelLazy by lazy {
        ViewModelProvider(this, HistoryViewModel.getFactory()).get(HistoryViewModel::class.java)
    }
    var audioManager: AudioManager? = null
    var focusListener: AudioManager.OnAudioFocusChangeListener? = null
    var animation: AnimationDrawable = AnimationDrawable()

    override fun getLayoutResId() = R.layout.mol_activity_history

    override fun setupViews() {
        val id = intent.getStringExtra("HISTORY_ID")
        // When the extra is absent no id is set, yet loadHistory still runs below.
        id?.let { getViewModel().setHistoryId(it) }
        getBinding().recyclerView.layoutManager = LinearLayoutManager(this@HistoryActivity)
        getBinding().recyclerView.adapter =
            ConversationAdapter(getViewModel(), "HISTORY_LIST")
        (getBinding().recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        getBinding().recyclerView.addItemDecoration(ConversationAdapter.ItemDecoration(SizeUtils.dp2px(16f)))
        val isDarkTheme = DeviceUtils.isDarkMode(applicationContext)
        getViewModel().getDarkMode().postValue(isDarkTheme)
        setSupportActionBar(getBinding().toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowTitleEnabled(false)
        getBinding().toolbar.setNavigationOnClickListener {
            val intent = Intent()
            // Mirrors onBackPressed, so both ways out report the star state to the caller.
            intent.putExtra("IS_STAR_MARK", getViewModel().isStarMarked())
            setResult(RESULT_OK, intent)
            lifecycleScope.launch {
                TranslateService.instance.stopSpeakOnFinish()
            }
            finish()
        }
        getViewModel().loadHistory()
        requestAudioFocus()
        getBinding().toolbar.navigationContentDescription = null
        // Set with value, not postValue, so the list starts with no row marked as playing.
        getViewModel().getPlayState().value = CodeSender.State.END
        lifecycleScope.launch {
            TranslateService.instance.stopSpeak()
        }
    }

    override fun init() {
        getBinding().viewModel = getViewModel()
        getViewModel().loadRecords()

        getViewModel().getRecords()
            .observe(this, {
                getBinding().recyclerView.adapter?.notifyDataSetChanged()
            })

        getViewModel().getPlayState()
            .observe(this, {
                getViewModel().updatePlayState(it)
                // Redraws only the rows whose playing look can change: if the last and current
                // positions are both 3, row 3 is refreshed once; if the last is 2 and the current
                // is 5, row 2 loses its playing look and row 5 gains it.
                if (getViewModel().getLastPlayPosition() == getViewModel().getPlayPosition()) {
                    getBinding().recyclerView.adapter?.notifyItemChanged(getViewModel().getPlayPosition())
                } else {
                    getBinding().recyclerView.adapter?.notifyItemChanged(getViewModel().getLastPlayPosition())
                    getBinding().recyclerView.adapter?.notifyItemChanged(getViewModel().getPlayPosition())
                }
            })
    }

    override fun onPause() {
        super.onPause()
        // Calls updatePlayState directly instead of setting the LiveData, so the observer in init
        // does not run; the current row is therefore refreshed by hand.
        getViewModel().updatePlayState(CodeSender.State.END)
        getBinding().recyclerView.adapter?.notifyItemChanged(getViewModel().getPlayPosition())
        lifecycleScope.launch {
            TranslateService.instance.stopSpeak()
        }
    }

    override fun onDestroy() {
        getViewModel().release()
        animation.stop()
        // Passes the listener registered in requestAudioFocus; both are still null if focus was
        // never requested.
        audioManager?.abandonAudioFocus(focusListener)
        super.onDestroy()
    }

    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("IS_STAR_MARK", getViewModel().isStarMarked())
        setResult(RESULT_OK, intent)
        lifecycleScope.launch {
            TranslateService.instance.stopSpeakOnFinish()
        }
        super.onBackPressed()
    }

    fun getViewModel(): HistoryViewModel {
        return viewModelLazy
    }

    fun requestAudioFocus() {
        audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        focusListener =
            AudioManager.OnAudioFocusChangeListener { focusChange ->
                when (focusChange) {
                    AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                        Log.d("FaceToFace", "init: 音頻焦點——————————AUDIOFOCUS_LOSS_TRANSIENT")
                        getViewModel().pausePlay()
                    }
                    else -> Unit
                }
            }
        // The request result is not checked, so setup continues whether or not focus is granted.
        audioManager!!.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN
        )
    }
}
