package expo.modules.kotlin.views.decorators

import expo.modules.kotlin.views.ViewDefinitionBuilder

/** Stand-in: no CSS reaches views here, so it has no effect. */
fun ViewDefinitionBuilder<*>.UseCSSProps() {}
