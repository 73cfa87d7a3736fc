// Stand-in for Expo's module API (no registry here serves Expo): a native module describes its name,
// events, lifecycle hooks and JS-callable functions in definition(); the app's ReactHost runs them.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.host.emit(this, name, body)
  }
}

class ModuleDefinitionData(
  val name: String,
  val events: Set<String>,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val onCreate: (() -> Unit)?,
  val onActivityEntersForeground: (() -> Unit)?,
  val onActivityEntersBackground: (() -> Unit)?,
)

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableSetOf<String>()
  @PublishedApi internal val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
  private var onCreate: (() -> Unit)? = null
  private var onForeground: (() -> Unit)? = null
  private var onBackground: (() -> Unit)? = null

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  /** The stand-in runtime is never torn down, so this hook is taken and never runs. */
  fun OnDestroy(body: () -> Unit) {}
  fun OnActivityEntersForeground(body: () -> Unit) { onForeground = body }
  fun OnActivityEntersBackground(body: () -> Unit) { onBackground = body }

  fun <R> Function(name: String, body: () -> R) { functions[name] = { body() } }
  /**
   * Runs at once on the caller's thread, like Function; Expo runs an AsyncFunction's body
   * asynchronously and resolves a promise in JS.
   */
  fun <R> AsyncFunction(name: String, body: () -> R) { functions[name] = { body() } }

  /**
   * Only the one- and four-parameter forms exist here, while Expo takes other counts too.
   */
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String, crossinline body: (P0) -> R,
  ) { functions[name] = { args -> body(arg(args[0])) } }

  inline fun <reified P0, reified P1, reified P2, reified P3, R> ModuleDefinitionBuilder.AsyncFunction(
    name: String, crossinline body: (P0, P1, P2, P3) -> R,
  ) { functions[name] = { args -> body(arg(args[0]), arg(args[1]), arg(args[2]), arg(args[3])) } }

  /** A JS number arrives as a Double; an Int parameter takes its whole part. */
  @PublishedApi internal inline fun <reified T> arg(value: Any?): T =
    (if (T::class == Int::class && value is Number) value.toInt() else value) as T

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onForeground, onBackground)
}
