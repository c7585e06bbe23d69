/*
 * Suspending wrapper that asks the shared translate service instance to stop speaking.
 */
package app.speech

import com.cylerex.translate.face.TranslateService

suspend fun stopSpeakAction()
{
  TranslateService.instance.stopSpeak()
}
