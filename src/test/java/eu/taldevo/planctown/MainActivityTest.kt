/*
 * Robolectric tests that launch MainActivity and read what it handed to the Godot stub: the engine
 * command line, its plugins, and the validation argument chosen by the planctown_validation extra.
 * launch sets the debuggable flag on the shared application info before each build, and the last
 * test checks the content URI that Aggiornamento.packageUri gives a downloaded APK.
 */
package eu.taldevo.planctown

import android.content.Intent
import android.content.pm.ApplicationInfo
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val engine = listOf("--main-pack", "res://game.pck", "--rendering-method", "gl_compatibility")

    private fun launch(validation: String? = null, debuggable: Boolean = false): MainActivity {
        val info = RuntimeEnvironment.getApplication().applicationInfo
        // The else branch clears the flag because the application info is shared across launches;
        // otherwise the final non-debuggable launch below would inherit the debuggable one before
        // it.
        info.flags = if (debuggable) info.flags or ApplicationInfo.FLAG_DEBUGGABLE else info.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("planctown_validation", validation)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    @Test
    fun startHandsTheEngineItsCommandLineAndTheUpdatesPlugin() {
        val godot = launch().godot
        println("The engine received: ${godot.commandLine} with plugins ${godot.plugins.keys}")
        assertEquals(engine, godot.commandLine)
        assertTrue(godot.plugins["WWWUpdates"] is UpdatesPlugin)
    }

    @Test
    fun validationModesOnlyInADebuggableBuild() {
        val modes = mapOf("campaign" to "--device-validation", "habitats" to "--habitat-preview", "performance" to "--performance-profile")
        // A known mode appends "--" and its argument, e.g. habitats gives the engine flags plus
        // "--", "--habitat-preview"; unknown modes and non-debuggable builds add nothing.
        for ((mode, argument) in modes) assertEquals(engine + listOf("--", argument), launch(mode, debuggable = true).godot.commandLine)
        assertEquals(engine, launch("other", debuggable = true).godot.commandLine)
        assertEquals(engine, launch("campaign").godot.commandLine)
    }

    @Test
    fun packageUriServesTheDownloadThroughTheUpdatesProvider() {
        val context = RuntimeEnvironment.getApplication()
        val file = File(context.cacheDir, "aggiornamento/planctown-2.apk")
        assertEquals("content://eu.taldevo.planctown.updates/aggiornamento/planctown-2.apk", Aggiornamento.packageUri(context, file).toString())
    }
}
