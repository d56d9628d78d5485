package com.vuforia.engine.native_sample

import android.app.Application
import com.vuforia.engine.native_sample.utils.LanguageUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Top-level entry point of the application.
 * Loads the supported languages and the translations for the selected language on startup.
 */
class AliveApplication : Application() {
    // AliveApplication-level coroutine scope
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate() {
        super.onCreate()

        initializeLanguage()
    }

    private fun initializeLanguage() {
        // Runs on the main dispatcher; the supervisor job keeps one failed launch from cancelling
        // the scope, so later launches still run.
        applicationScope.launch {
            try {
                // Order matters: the selected language is read after the supported list loads,
                // then its translations are fetched.
                LanguageUtils.fetchSupportedLanguages()
                val currentLang = LanguageUtils.getSelectedLanguage(applicationContext)
                LanguageUtils.fetchTranslations(currentLang)
                // Reached only when all three steps succeed; any exception skips it and the flag
                // is not set to true here.
                LanguageUtils.setLanguageInitialized(true)
                
            } catch (e: Exception) {
                e.printStackTrace()
            }
            
        }
    }
}
