/*
 * Prepares React Native at app start: SoLoader is set up with the merged-library mapping first, so
 * the new-architecture load that follows can find native libraries.
 */
package com.facebook.react

import android.content.Context
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader

/** As React Native's Gradle plugin generates it. */
object ReactNativeApplicationEntryPoint {

  fun loadReactNative(context: Context) {
    SoLoader.init(context, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()
  }
}
