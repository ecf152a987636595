/*
 * Registers a Godot plugin named WWWUpdates. Its check_updates call moves to the UI thread and
 * hands the activity to Aggiornamento.check.
 */
package eu.taldevo.planctown

import org.godotengine.godot.Godot
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class UpdatesPlugin(godot: Godot) : GodotPlugin(godot) {
    override fun getPluginName(): String = "WWWUpdates"

    @UsedByGodot
    fun check_updates(manual: Boolean) {
        val activity = activity ?: return
        activity.runOnUiThread { Aggiornamento.check(activity, manual) }
    }
}
