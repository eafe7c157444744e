package expo.modules.kotlin.views

import android.view.View
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Stand-in for Expo's view definition: what JS may set, call and hear on a view of [type]. */
class ViewDefinitionBuilder<T : View>(val type: KClass<T>) {
  val events = mutableSetOf<String>()
  val props = mutableMapOf<String, (View, Any?) -> Any?>()
  val functions = mutableMapOf<String, (View, Any?) -> Any?>()
  var onDestroy: ((View) -> Unit)? = null

  fun Events(vararg names: String) {
    events += names
  }

  inline fun <reified P> Prop(name: String, noinline body: (view: T, prop: P) -> Unit) {
    props[name] = bind(body)
  }

  inline fun <reified P> AsyncFunction(name: String, noinline body: (view: T, arg: P) -> Any?) {
    functions[name] = bind(body)
  }

  @Suppress("UNCHECKED_CAST")
  fun OnViewDestroys(body: (view: T) -> Unit) {
    onDestroy = { body(it as T) }
  }

  @Suppress("UNCHECKED_CAST")
  @PublishedApi
  internal inline fun <reified P> bind(noinline body: (T, P) -> Any?): (View, Any?) -> Any? =
    { view, value -> body(view as T, fromJs(value, typeOf<P>()) as P) }
}

/**
 * Converts a JS value to [type]: a list item by item, a map to a [Record] through its [Field]
 * fields, a number to an Int where one is asked for; anything else stays as it is.
 */
fun fromJs(value: Any?, type: KType): Any? {
  val target = (type.classifier as KClass<*>).javaObjectType
  return when {
    value is List<*> -> value.map { fromJs(it, type.arguments[0].type!!) }
    value is Map<*, *> && Record::class.java.isAssignableFrom(target) ->
      target.getDeclaredConstructor().newInstance().also { record ->
        for (field in target.declaredFields) {
          if (field.isAnnotationPresent(Field::class.java) && value.containsKey(field.name)) {
            field.isAccessible = true
            field.set(record, value[field.name])
          }
        }
      }
    value is Number && target == Int::class.javaObjectType -> value.toInt()
    else -> value
  }
}
