/*
 * Checks, under Robolectric, the device helpers, the ordering of language tags, the edge outline,
 * the permission check and the action that stops speech. Each test first creates the content
 * provider, since TranslateService and the store reach the application context through it. The
 * tests change shadows and qualifiers in place, then compare a list of before and after readings
 * in one assertion.
 */
package app

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Outline
import android.graphics.Rect
import android.telephony.TelephonyManager
import android.view.View
import app.permission.hasPermission
import app.speech.stopSpeakAction
import app.util.DeviceUtils
import app.util.EdgeOutlineProvider
import com.cylerex.master.setUpProvider
import com.cylerex.master.spokenText
import com.cylerex.translate.face.TranslateService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowTextToSpeech
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class UtilitiesTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The provider must exist before any code calls appContext().
     */
    @Before
    fun setUp() = setUpProvider()

    @Test
    fun deviceQueries() {
        // The first reading is taken under +night and the second under +notnight, so the expected
        // list is true, then false.
        RuntimeEnvironment.setQualifiers("+night")
        val night = DeviceUtils.isDarkMode(app)
        RuntimeEnvironment.setQualifiers("+notnight")
        assertEquals(listOf(true, false), listOf(night, DeviceUtils.isDarkMode(app)))

        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        telephony.setCallState(TelephonyManager.CALL_STATE_RINGING)
        // With the telephony feature off, a ringing call still reads as no call; with it on, the
        // same state reads as a call, and idle reads as none.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
        val noTelephony = DeviceUtils.isInCall()
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
        val ringing = DeviceUtils.isInCall()
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        assertEquals(listOf(false, true, false), listOf(noTelephony, ringing, DeviceUtils.isInCall()))

        val installedBefore = DeviceUtils.isHiServiceInstalled(app)
        // Installing a package of that name turns the check from false to true.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.cylerex.hiservice" })
        assertEquals(listOf(false, true), listOf(installedBefore, DeviceUtils.isHiServiceInstalled(app)))

        val unset = DeviceUtils.isHiOs()
        // The property is unset for the first reading; overriding it makes the check true.
        ShadowSystemProperties.override("ro.tranos.type", "hios")
        assertEquals(listOf(false, true), listOf(unset, DeviceUtils.isHiOs()))
    }

    @Test
    fun languageTagsPutTheSystemLanguageFirst() {
        // With French as the default, fr moves ahead of en; with German neither tag matches, so
        // the given order stays.
        Locale.setDefault(Locale.FRENCH)
        assertEquals("fr,en", DeviceUtils.buildLanguageTags("en", "fr").toLanguageTags())
        Locale.setDefault(Locale.GERMAN)
        assertEquals("en,fr", DeviceUtils.buildLanguageTags("en", "fr").toLanguageTags())
    }

    @Test
    fun edgeOutlineSquaresTheNamedEdge() {
        val view = View(app)
        // Measured at 100 by 50, so each expected rect has known bounds.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(50, View.MeasureSpec.EXACTLY))
        // Each direction from 0 to 4 gives one rect: 0 keeps the view's bounds, and 1 to 4 push
        // the right, left, bottom or top edge out by 20, twice the radius of 10.
        val rects = (0..4).map { direction ->
            Rect().also { Outline().apply { EdgeOutlineProvider(10f, direction).getOutline(view, this) }.getRect(it) }
        }
        assertEquals(listOf(Rect(0, 0, 100, 50), Rect(0, 0, 120, 50), Rect(-20, 0, 100, 50), Rect(0, 0, 100, 70),
            Rect(0, -20, 100, 50)), rects)
    }

    @Test
    fun permissionIsCheckedAsGranted() {
        // A plain activity without the grant reads false; granting through the application's
        // shadow turns it true.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val before = activity.hasPermission(Manifest.permission.RECORD_AUDIO)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        assertEquals(listOf(false, true), listOf(before, activity.hasPermission(Manifest.permission.RECORD_AUDIO)))
    }

    @Test
    fun stopSpeakActionStopsSpeech() {
        // Releasing any engine left by an earlier test makes speak create a new one, so the last
        // engine instance belongs to this test.
        TranslateService.instance.stopSpeakOnFinish()
        TranslateService.instance.speak("bonjour", "fr") {}
        // spokenText completes the engine's init, which runs the stored speak call.
        assertEquals("bonjour", spokenText())
        // The suspending stop action runs blocking; after it, the shadow reports the engine as
        // stopped.
        runBlocking { stopSpeakAction() }
        assertEquals(true, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped)
    }
}
