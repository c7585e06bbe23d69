package util

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import java.util.Locale

object StringHelper {
    /** The string in the given language, or [default] when there is none. */
    @JvmStatic
    fun getText(resId: Int, context: Context, languageTag: String?, default: String? = null): String? = try {
        // A copy of the configuration with only the locale changed, so the app's own resources
        // keep their locale.
        val config = Configuration(context.resources.configuration)
        config.setLocale(Locale.forLanguageTag(languageTag ?: ""))
        context.createConfigurationContext(config).getString(resId)
    } catch (e: Resources.NotFoundException) {
        // Only a missing resource falls back to default.
        default
    }
}
