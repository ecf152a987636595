/*
 * Starts Godot with a fixed main pack and the compatibility renderer, and adds UpdatesPlugin to
 * the inherited host plugins. On each resume it passes itself to Aggiornamento.resumePermission.
 */
package eu.taldevo.planctown

import android.content.pm.ApplicationInfo
import org.godotengine.godot.Godot
import org.godotengine.godot.GodotActivity
import org.godotengine.godot.plugin.GodotPlugin

class MainActivity : GodotActivity() {
    override fun getHostPlugins(godot: Godot): Set<GodotPlugin> = super.getHostPlugins(godot) + UpdatesPlugin(godot)

    override fun onResume() {
        super.onResume()
        // Posting to the decor view runs the call after the current resume work has finished.
        window.decorView.post { Aggiornamento.resumePermission(this) }
    }

    override fun getCommandLine(): List<String> {
        val arguments = super.getCommandLine().toMutableList()
        arguments += listOf("--main-pack", "res://game.pck", "--rendering-method", "gl_compatibility")
        // Validation extras count only in debuggable builds; release builds ignore them.
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        val validation = intent?.getStringExtra("planctown_validation")
        // Arguments after "--" go to the game rather than the engine; for example, "habitats"
        // appends "--" and then "--habitat-preview".
        if (debug && validation in listOf("campaign", "habitats", "performance")) arguments += listOf("--", when (validation) {
            "habitats" -> "--habitat-preview"
            "performance" -> "--performance-profile"
            else -> "--device-validation"
        })
        return arguments
    }
}
