package com.welderia.smartcenter

/**
 * Languages the app names by their ISO 639-1 code, compared with Locale.getDefault().language.
 */
enum class Language {
    TR, EN, ES
}
