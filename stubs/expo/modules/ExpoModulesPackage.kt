package expo.modules

import com.facebook.react.ReactPackage

/** Stand-in for Expo's package: creates the modules that [ExpoModulesPackageList] names. */
class ExpoModulesPackage : ReactPackage {
  override fun createModules() =
    ExpoModulesPackageList.getModulesList().map { it.getDeclaredConstructor().newInstance() }
}
