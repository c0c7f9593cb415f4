package com.jalrivan

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule.RCTDeviceEventEmitter
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** One phone: the module as the app registers it, and the events JavaScript gets. */
class Phone(val name: String, private val print: Boolean = false) {

  /**
   * Events in the order they were emitted, named and paired with their data.
   */
  private val events = mutableListOf<Pair<String, Map<String, Any?>>>()

  private val emitter =
    object : RCTDeviceEventEmitter {
      override fun emit(eventName: String, data: Any?) {
        // Maps are JavaOnlyMap because createMap is shadowed, and toHashMap lets tests compare
        // them with plain maps.
        events += eventName to (data as JavaOnlyMap).toHashMap()
        if (print) println("$name <- $eventName $data")
      }
    }

  private val module =
    NearbyMeshPackage().createNativeModules(
      object : BridgeReactContext(RuntimeEnvironment.getApplication()) {
        @Suppress("UNCHECKED_CAST")
        override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>) = emitter as T
      },
    )[0] as NearbyMeshModule

  init {
    // Kept so stopAll can make this phone leave the medium.
    all += this
  }

  /** Calls a method as JavaScript does and returns what its promise resolved. */
  fun call(method: NearbyMeshModule.(Promise) -> Unit): Any? {
    // Unit means the promise never settled, which is distinct from resolving null.
    var value: Any? = Unit
    // A rejection fails the test with its first argument.
    module.method(PromiseImpl({ value = it[0] }, { throw AssertionError(it[0]) }))
    return value
  }

  fun start() = call { start(this@Phone.name, it) }

  fun events(eventName: String) = events.filter { it.first == eventName }.map { it.second }

  companion object {
    private val all = mutableListOf<Phone>()

    /** The process shares one medium: every phone leaves it. */
    fun stopAll() {
      // Each phone stops before the list is cleared, so no phone is forgotten while still on the
      // medium.
      all.forEach { phone -> phone.call { stop(it) } }
      all.clear()
    }
  }
}

/** Arguments.createMap builds a JNI-backed map, which this JVM can't load. */
@Implements(Arguments::class)
class ShadowArguments {
  companion object {
    @JvmStatic @Implementation fun createMap(): WritableMap = JavaOnlyMap()
  }
}
