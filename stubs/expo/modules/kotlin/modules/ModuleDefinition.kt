/*
 * Keeps one name and one view; a later call replaces them.
 */
package expo.modules.kotlin.modules

import android.view.View
import expo.modules.kotlin.views.ViewDefinitionBuilder
import kotlin.reflect.KClass

/** Stand-in for Expo's module definition: a name and, here, one view. */
class ModuleDefinitionBuilder {
  var name = ""
  var view: ViewDefinitionBuilder<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  fun <T : View> View(type: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(type).apply(body)
  }
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(body)
