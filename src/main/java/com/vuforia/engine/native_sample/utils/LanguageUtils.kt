package com.vuforia.engine.native_sample.utils

import android.content.Context
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Supported languages and their translations, read once from languages.json on the class path: one
 * object per language code, in order, each mapping a text key to its translation.
 */
object LanguageUtils {

    private const val DATA_FILE = "/languages.json"
    private const val PREFS_NAME = "language"
    private const val KEY_SELECTED_LANGUAGE = "selected_language"

    var supportedLanguages: List<String> = emptyList()
        private set
    var translations: Map<String, String> = emptyMap()
        private set
    var isLanguageInitialized = false
        private set
    private var data = JSONObject()

    suspend fun fetchSupportedLanguages() {
        data = withContext(Dispatchers.IO) {
            val stream = LanguageUtils::class.java.getResourceAsStream(DATA_FILE)
                ?: throw IllegalStateException("Missing $DATA_FILE")
            JSONObject(stream.bufferedReader().use { it.readText() })
        }
        supportedLanguages = data.keys().asSequence().toList()
    }

    /**
     * The saved language, else the device's, whichever is supported; else the first supported one.
     */
    fun getSelectedLanguage(context: Context): String {
        val saved = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_SELECTED_LANGUAGE, null)
        return listOfNotNull(saved, Locale.getDefault().language).firstOrNull { it in supportedLanguages }
            ?: supportedLanguages.first()
    }

    suspend fun fetchTranslations(lang: String) {
        require(lang in supportedLanguages) { "Unsupported language: $lang" }
        val texts = data.getJSONObject(lang)
        translations = texts.keys().asSequence().associateWith { texts.getString(it) }
    }

    fun setLanguageInitialized(flag: Boolean) {
        isLanguageInitialized = flag
    }
}
