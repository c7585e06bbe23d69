/*
 * Groups stateless device queries that Kotlin and, through JvmStatic, Java callers can use:
 * night-mode detection, locale list building, package presence, call state and an OS-type system
 * property. Each check reads Android state again on every call and keeps nothing between calls.
 */
package app.util

import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.telephony.TelephonyManager
import android.text.TextUtils
import androidx.core.os.LocaleListCompat
import com.cylerex.master.MoLContentProvider
import com.cylerex.translate.face.common.getOrderedLanguageList
import java.util.Locale

object DeviceUtils
{
  @JvmStatic
  fun isDarkMode(context: Context): Boolean = (context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

  @JvmStatic
  fun buildLanguageTags(vararg languages: String): LocaleListCompat
  {
    // Appends a comma after each tag, so ("en","fr") becomes "en,fr," with a trailing comma, and
    // no tags give an empty string.
    val builder = StringBuilder()
    for (entry in languages)
    {
      builder.append(entry).append(",")
    }
    val tags = builder.toString()
    // Only the language code of the default locale is passed on, e.g. "de" for de-AT. The result
    // of getOrderedLanguageList is parsed as comma-separated tags.
    val sysLanguage = Locale.getDefault().language
    return LocaleListCompat.forLanguageTags(getOrderedLanguageList(sysLanguage, tags))
  }

  @JvmStatic
  fun isHiServiceInstalled(context: Context): Boolean
  {
    val packageName = "com.cylerex.hiservice"
    if (TextUtils.isEmpty(packageName))
      return false

    return try
    {
      // MATCH_UNINSTALLED_PACKAGES also finds a package uninstalled with its data kept, so that
      // case still returns true. A miss throws NameNotFoundException, which maps to false.
      context.packageManager.getApplicationInfo(packageName, PackageManager.MATCH_UNINSTALLED_PACKAGES)
      true
    }
    catch (e: PackageManager.NameNotFoundException)
    {
      false
    }
  }


  @JvmStatic
  fun isInCall(): Boolean
  {
    // Devices without telephony return false before TelephonyManager is queried.
    if (!MoLContentProvider.appContext().packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
      return false
    val manager = MoLContentProvider.appContext().getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // Both ringing and off-hook states count as being in a call.
    return manager.callState != TelephonyManager.CALL_STATE_IDLE
  }

  // Reads the ro.tranos.type system property through the hidden SystemProperties API
  @JvmStatic
  fun isHiOs(): Boolean
  {
    var value: String? = null
    try
    {
      val clazz = Class.forName("android.os.SystemProperties")
      val method = clazz.getMethod("get", String::class.java)
      // SystemProperties.get is static, so the receiver argument is ignored. Any reflection
      // failure leaves value null.
      value = method.invoke(clazz, "ro.tranos.type") as String
    }
    catch (e: Exception)
    {
      e.printStackTrace()
    }
    // Only an exact "hios" returns true. Null or any other value gives false.
    if (value == "hios")
      return true
    return false
  }
}
