// Stand-in for the JS runtime's host (no registry here serves React Native or Expo). It plays the
// part of what runs the app's JavaScript: it holds the app's Expo modules, tells them when the app
// comes to the front or goes behind, and lets JS (in this repo, a test or the start example) call
// their functions by name, listen to their events, and register headless and widget tasks.
package com.facebook.react

import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ReactHost(context: Context, modules: List<Module>) {
  private val definitions = modules.associateWith { it.definition() }
  private val listeners = mutableMapOf<String, MutableList<(Map<String, Any?>?) -> Unit>>()
  private val headlessTasks = mutableMapOf<String, (Map<String, Any?>) -> Unit>()
  private var widgetTaskHandler: ((String, IntArray) -> Unit)? = null
  private var lastTaskId = 0

  /** Whether an activity of the app is resumed. */
  var isForeground = false
    private set

  init {
    definitions.forEach { (module, definition) ->
      module.appContext = AppContext(context, this)
      definition.onCreate?.invoke()
    }
  }

  fun onHostResume() {
    isForeground = true
    definitions.values.forEach { it.onActivityEntersForeground?.invoke() }
  }

  fun onHostPause() {
    isForeground = false
    definitions.values.forEach { it.onActivityEntersBackground?.invoke() }
  }

  // -- JS's side ---------------------------------------------------------------

  /** Calls a module's function as JS does: `requireNativeModule(module)[function](...args)`. */
  fun callFunction(module: String, function: String, vararg args: Any?): Any? {
    val definition = definition(module)
    val body = definition.functions[function]
      ?: throw IllegalArgumentException("$module has no function $function")
    return body(args.toList())
  }

  fun addListener(module: String, event: String, listener: (Map<String, Any?>?) -> Unit) {
    require(event in definition(module).events) { "$module sends no event $event" }
    listeners.getOrPut("$module.$event") { mutableListOf() }.add(listener)
  }

  /** `AppRegistry.registerHeadlessTask(key, task)`. */
  fun registerHeadlessTask(key: String, task: (Map<String, Any?>) -> Unit) {
    headlessTasks[key] = task
  }

  /** The widget task handler: it takes the widget's name and the ids of its placed widgets. */
  fun registerWidgetTaskHandler(handler: (String, IntArray) -> Unit) {
    widgetTaskHandler = handler
  }

  // -- the native side ---------------------------------------------------------

  fun emit(module: Module, event: String, body: Map<String, Any?>?) {
    val definition = definitions.getValue(module)
    require(event in definition.events) { "${definition.name} sends no event $event" }
    listeners["${definition.name}.$event"]?.forEach { it(body) }
  }

  /** Runs the task registered under [key] to its end and returns the task's id. */
  fun startHeadlessTask(key: String, data: Map<String, Any?>): Int {
    // Here the task runs to its end before the id comes back. React Native's
    // HeadlessJsTaskContext.startTask queues the JS call and returns the task's id at once.
    headlessTasks[key]?.invoke(data)
    return ++lastTaskId
  }

  fun handleWidgetUpdate(widgetName: String, widgetIds: IntArray) {
    widgetTaskHandler?.invoke(widgetName, widgetIds)
  }

  private fun definition(module: String): ModuleDefinitionData =
    definitions.values.firstOrNull { it.name == module }
      ?: throw IllegalArgumentException("No native module $module")
}
