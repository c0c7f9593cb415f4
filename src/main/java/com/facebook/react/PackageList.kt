package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainReactPackage

/** The autolinked packages, as React Native's Gradle plugin generates them: only the core. */
class PackageList(application: Application) {

  /**
   * The getter builds a new list on every read, so changes to the returned list are lost.
   */
  val packages: MutableList<ReactPackage>
    get() = mutableListOf(MainReactPackage())
}
