// Stand-in for the Godot engine (org.godotengine:godot), whose native Android engine cannot run on
// the JVM: just the members PlancTown calls. It keeps the command line it was started with and the
// registered plugins, and lets a caller invoke a plugin's @UsedByGodot method as game scripts do.
package org.godotengine.godot

import android.app.Activity
import android.os.Bundle
import org.godotengine.godot.plugin.GodotPlugin
import org.godotengine.godot.plugin.UsedByGodot

class Godot(val activity: Activity) {
    var commandLine: List<String> = emptyList()
        private set
    val plugins = mutableMapOf<String, GodotPlugin>()

    fun start(commandLine: List<String>, plugins: Set<GodotPlugin>) {
        this.commandLine = commandLine
        plugins.associateByTo(this.plugins) { it.getPluginName() }
    }

    /** A script's call `Singleton.method(arguments)`. */
    fun call(plugin: String, method: String, vararg arguments: Any?): Any? {
        val target = plugins.getValue(plugin)
        return target.javaClass.methods
            .single { it.name == method && it.isAnnotationPresent(UsedByGodot::class.java) }
            .invoke(target, *arguments)
    }
}

// Stand-in for the engine's host activity: on create it starts the engine with the activity's
// command line and host plugins.
open class GodotActivity : Activity() {
    lateinit var godot: Godot
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike the real GodotActivity, no native library is loaded and no rendering view is
        // created; only the command line and plugins are recorded.
        godot = Godot(this).apply { start(getCommandLine(), getHostPlugins(this)) }
    }

    open fun getHostPlugins(godot: Godot): Set<GodotPlugin> = emptySet()

    open fun getCommandLine(): List<String> = emptyList()
}
