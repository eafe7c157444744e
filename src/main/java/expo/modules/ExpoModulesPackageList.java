package expo.modules;

import app.caltatix.exercisepager.ExercisePagerModule;
import expo.modules.kotlin.modules.Module;
import java.util.Collections;
import java.util.List;

/** What Expo's autolinking generates for this app: the classes of its Expo modules. */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Collections.singletonList(ExercisePagerModule.class);
  }
}
