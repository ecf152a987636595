// Stand-in for the Godot engine's plugin API: just the members PlancTown calls.
package org.godotengine.godot.plugin

import android.app.Activity
import org.godotengine.godot.Godot

/**
 * Unlike the real GodotPlugin, no lifecycle callbacks or signals.
 */
abstract class GodotPlugin(protected val godot: Godot) {
    val activity: Activity?
        get() = godot.activity

    abstract fun getPluginName(): String
}

/** Marks a plugin method that game scripts may call. */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class UsedByGodot
