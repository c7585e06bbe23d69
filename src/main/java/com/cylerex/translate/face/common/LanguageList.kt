package com.cylerex.translate.face.common

import java.util.Locale

/** The comma-joined tags with the system language's first, without empty entries. */
fun getOrderedLanguageList(sysLanguage: String, tags: String): String {
    // Both groups keep their input order. For example, "en,fr-FR,fr" with "fr" gives
    // "fr-FR,fr,en".
    val (system, others) = tags.split(",").filter { it.isNotEmpty() }
        .partition { Locale.forLanguageTag(it).language == sysLanguage }
    return (system + others).joinToString(",")
}
