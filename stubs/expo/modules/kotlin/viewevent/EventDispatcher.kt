package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

/** Stand-in for Expo's event dispatcher: the property's name is the event's name. */
class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
    { thisRef.appContext.dispatch(thisRef, property.name, it) }
}
