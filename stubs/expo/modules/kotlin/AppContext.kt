package expo.modules.kotlin

import android.content.Context
import android.view.View
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.views.ViewDefinitionBuilder

/**
 * Stand-in for Expo's app context. With no JS engine here, it plays the JS side for the views of
 * [modules], with JS values, and hands [eventListener] only the events that a view declares.
 */
class AppContext(private val modules: Map<String, Module>) {
  var eventListener: ((view: View, name: String, payload: Map<String, Any?>) -> Unit)? = null
  private val definitions = mutableMapOf<View, ViewDefinitionBuilder<*>>()

  fun createView(context: Context, moduleName: String): View {
    val definition = modules.getValue(moduleName).definition().view!!
    return definition.type.java.getConstructor(Context::class.java, AppContext::class.java)
      .newInstance(context, this)
      .also { definitions[it] = definition }
  }

  fun setProp(view: View, name: String, value: Any?) {
    definitions.getValue(view).props.getValue(name)(view, value)
  }

  fun call(view: View, function: String, arg: Any?) =
    definitions.getValue(view).functions.getValue(function)(view, arg)

  fun destroyView(view: View) {
    definitions.remove(view)?.onDestroy?.invoke(view)
  }

  fun dispatch(view: View, name: String, payload: Map<String, Any?>) {
    if (name in definitions[view]?.events.orEmpty()) eventListener?.invoke(view, name, payload)
  }
}
