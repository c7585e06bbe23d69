/*
 * Reads a source code, a target code and input content from the launching or newer intent. Once
 * the base activity reports ready, it checks each code off the main thread, forwards the ones that
 * pass, then sends the content. While started, it watches window layout changes. If key 307 was
 * the last key pressed when a layout change arrives, it restarts itself; key 308 restarts it at
 * once. A restart finishes the activity and starts the same intent again 300 ms later without
 * animation.
 */
package com.cylerex.master.ui.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.KeyEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import common.BaseActivity
import common.CodeCheckJob
import common.CodeSender
import common.ContentSender
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CommunicationActivity : BaseActivity() {
   private var sourceCode: String? = null
   private var targetCode: String? = null
   private var inputContent: String? = null

   companion object {
      /**
       * Kept in the companion, so onKeyDown and the layout collector share one value across
       * instances, including the instance started by a restart.
       */
      private var lastKeyCode: Int = 0

      fun relaunchActivity(activity: CommunicationActivity) {
         
         // Reuses the intent that started this activity, so the new instance gets the same extras.
         activity.intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
         activity.overridePendingTransition(0, 0)
         activity.startActivity(activity.intent)
         
      }

      fun triggerRestart(activity: CommunicationActivity) {
         
         activity.restartWithDelay()
         
      }

      /**
       * Checks the source and target codes off the main thread and hands the valid ones on,
       * then sends the input content, if any.
       */
      suspend fun processInputCodes(activity: CommunicationActivity) {
         // Codes are read when this runs, so values set by onNewIntent replace those from
         // onCreate. An empty or null code is skipped, and a failed check drops only that code.
         val source = activity.sourceCode
         if (source != null && source.length > 0) {
            if (withContext(Dispatchers.IO) { CodeCheckJob.check(activity, source) }) {
               CodeSender.sendSourceCode(activity.controller(), source)
            }
         }

         val target = activity.targetCode
         if (target != null && target.length > 0) {
            if (withContext(Dispatchers.IO) { CodeCheckJob.check(activity, target) }) {
               CodeSender.sendTargetCode(activity.controller(), target)
            }
         }

         val content = activity.inputContent
         if (content != null && content.length > 0) {
            // Sending the content runs in its own coroutine, so this function returns without
            // waiting for it.
            activity.lifecycleScope.launch(Dispatchers.Main) {
               ContentSender.send(activity, content)
            }
         }
      }
   }

   override fun onCreate(savedInstanceState: Bundle?) {
      intent?.let { data ->
         inputContent = data.getStringExtra("_key_input_source_content")
         sourceCode = data.getStringExtra("_key_input_source_code")
         targetCode = data.getStringExtra("_key_input_target_code")
      }
      
      Log.i("FaceToFace", "input param:srcCode:$sourceCode, dstCode:$targetCode, content:$inputContent")
      
      super.onCreate(savedInstanceState)
      
      lifecycleScope.launch(Dispatchers.Main) {
         // Collection stops when the activity leaves STARTED and begins again with a new collector
         // each time it returns.
         lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            WindowInfoTracker.getOrCreate(this@CommunicationActivity)
               .windowLayoutInfo(this@CommunicationActivity)
               .collect(WindowLayoutCollector(this@CommunicationActivity))
         }
      }
   }

   override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
      lastKeyCode = keyCode
      
      Log.d("FaceToFace", "keyCode= $keyCode")
      
      // device-specific key code
      if (keyCode == 308) {
         restartWithDelay()
      }
      
      return super.onKeyDown(keyCode, event)
   }

   override fun onNewIntent(newIntent: Intent?) {
      newIntent?.let { data ->
         inputContent = data.getStringExtra("_key_input_source_content")
         sourceCode = data.getStringExtra("_key_input_source_code")
         targetCode = data.getStringExtra("_key_input_target_code")
      }
      
      Log.i("FaceToFace", "input param:srcCode:$sourceCode, dstCode:$targetCode, content:$inputContent")
      
      super.onNewIntent(newIntent)
   }

   override fun onReady() {
      super.onReady()
      lifecycleScope.launch(Dispatchers.Main) {
         // The codes and content are processed only after the base class calls onReady.
         processInputCodes(this@CommunicationActivity)
      }
   }

   override fun finish() {
      
      super.finish()
      
      Log.i("MOL_SDK", "face_finish:" + Log.getStackTraceString(Throwable()))
   }

   /**
    * Activity restart mechanism:
    * Immediate finish + delayed start
    */
   fun restartWithDelay() {
      
      finish()
      // The Handler uses the calling thread's looper. The relaunch runs 300 ms after finish and
      // uses this finished activity to start its own intent.
      Handler().postDelayed({ relaunchActivity(this) }, 300L)
      
   }

   private class WindowLayoutCollector(private val activity: CommunicationActivity) : FlowCollector<WindowLayoutInfo> {
      override suspend fun emit(value: WindowLayoutInfo) {
         
         activity.refreshLayout()
         
         Log.d("FaceToFace", "newLayoutInfo = $value,keyCode= ${KeyState.getKeyCode()}")
         
         // device-specific key code
         if (KeyState.getKeyCode() == 307) {
            // Cleared before restarting, so the same key press cannot cause a second restart on a
            // later layout event.
            KeyState.resetKeyCode()
            
            triggerRestart(activity)
            
         }
      }
   }
   
   private object KeyState {
      /**
       * Reads the shared companion value that onKeyDown last wrote.
       */
      fun getKeyCode() = lastKeyCode
      
      fun resetKeyCode() {
         lastKeyCode = 0
      }
   }

   enum class CodeRole {
      SOURCE, TARGET
   }
   
   enum class ListenerState {
      LISTENER,
      RECORD_TIMEOUT,
      NETWORK_ERROR,
      EMPTY,
      COMPLATE
   }
}
