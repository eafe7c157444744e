package expo.modules.kotlin.modules

/** Stand-in for Expo's module: it describes itself in [definition]. */
abstract class Module {
  abstract fun definition(): ModuleDefinitionBuilder
}
