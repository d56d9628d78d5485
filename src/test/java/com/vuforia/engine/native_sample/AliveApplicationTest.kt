/*
 * Checks under Robolectric that the application's startup fills LanguageUtils with the languages
 * and translations. It also checks that the selected language falls back from the saved choice to
 * the device locale and then to the first supported code, that an unsupported code is refused, and
 * that the debounced click listener drops a quick second click.
 */
package com.vuforia.engine.native_sample

import android.content.Context
import android.os.Looper
import android.view.View
import com.vuforia.engine.native_sample.ViewKt.setDebounceOnClickListener
import com.vuforia.engine.native_sample.utils.LanguageUtils
import java.time.Duration
import java.util.Locale
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AliveApplicationTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun startLoadsLanguagesAndTranslations() {
        assertTrue(app is AliveApplication)
        // Robolectric created the application; its launch waits on the main looper.
        LanguageUtils.setLanguageInitialized(false)
        // Clearing the flag first means only a fresh set by the startup work can end the wait,
        // which idleUntil keeps up for at most 5000 ms while pumping the main looper.
        assertTrue(idleUntil { LanguageUtils.isLanguageInitialized })
        // The order is the key order of languages.json.
        assertEquals(listOf("en", "de", "fr"), LanguageUtils.supportedLanguages)
        // The English text shows the startup resolved the selection to en and loaded its
        // translations.
        assertEquals("Share video", LanguageUtils.translations["share"])
    }

    @Test
    fun selectedLanguageIsSavedThenDeviceThenFirstSupported() {
        // getSelectedLanguage matches against supportedLanguages, so the languages are loaded here
        // first.
        runBlocking { LanguageUtils.fetchSupportedLanguages() }
        val prefs = app.getSharedPreferences("language", Context.MODE_PRIVATE)
        val device = Locale.getDefault()
        try {
            Locale.setDefault(Locale.FRENCH)
            // Trace: saved de is supported and wins; saved xx is not, so device fr is used; with
            // device ja neither matches, so the first code, en, is returned.
            prefs.edit().putString("selected_language", "de").commit()
            assertEquals("de", LanguageUtils.getSelectedLanguage(app))
            prefs.edit().putString("selected_language", "xx").commit()
            assertEquals("fr", LanguageUtils.getSelectedLanguage(app))
            Locale.setDefault(Locale.JAPANESE)
            assertEquals("en", LanguageUtils.getSelectedLanguage(app))
        } finally {
            // The default locale is JVM-wide, so it is put back for the other tests.
            Locale.setDefault(device)
        }
    }

    @Test
    fun unsupportedLanguageThrows() {
        runBlocking { LanguageUtils.fetchSupportedLanguages() }
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { LanguageUtils.fetchTranslations("xx") }
        }
    }

    @Test
    fun debounceIgnoresQuickSecondClick() {
        var runs = 0
        val view = View(app)
        view.setDebounceOnClickListener { runs++ }
        view.performClick()
        // Under Robolectric's paused clock both clicks read the same elapsedRealtime; the gap is 0
        // ms, under 500 ms, so the second click is ignored.
        view.performClick()
        assertEquals(1, runs)
        // Advancing 600 ms passes the 500 ms window, so the third click runs the action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        view.performClick()
        assertEquals(2, runs)
    }
}
