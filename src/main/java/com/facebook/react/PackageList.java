package com.facebook.react;

import android.app.Application;
import expo.modules.ExpoModulesPackage;
import java.util.ArrayList;
import java.util.Arrays;

/** What React Native's autolinking generates for this app: its packages, here Expo's alone. */
public class PackageList {
  public PackageList(Application application) {}

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(new ExpoModulesPackage()));
  }
}
