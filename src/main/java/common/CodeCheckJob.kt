package common

import android.content.Context
import com.cylerex.master.R

/**
 * A code must match an entry of mol_language_codes exactly, case included.
 */
object CodeCheckJob {
    /** True for a language code that the app supports. */
    fun check(context: Context, code: String) = code in context.resources.getStringArray(R.array.mol_language_codes)
}
