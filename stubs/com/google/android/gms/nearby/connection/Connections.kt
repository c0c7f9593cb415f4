// A stand-in for Google Play services' Nearby Connections.

package com.google.android.gms.nearby.connection

/**
 * Failure listeners run at once on the caller's thread in this stub, whereas a Play services task
 * calls them later, on the main thread.
 */
class Task internal constructor(private val failure: Exception? = null) {

  fun addOnFailureListener(listener: (Exception) -> Unit): Task {
    failure?.let(listener)
    return this
  }
}

class Status(val statusCode: Int)

object ConnectionsStatusCodes {
  const val STATUS_OK = 0
}

enum class Strategy { P2P_CLUSTER }

class AdvertisingOptions {
  class Builder {
    fun setStrategy(strategy: Strategy) = this
    fun build() = AdvertisingOptions()
  }
}

class DiscoveryOptions {
  class Builder {
    fun setStrategy(strategy: Strategy) = this
    fun build() = DiscoveryOptions()
  }
}

class DiscoveredEndpointInfo(val endpointName: String)

class ConnectionInfo

class ConnectionResolution(val status: Status)

class PayloadTransferUpdate

class Payload private constructor(private val bytes: ByteArray) {
  val type = Type.BYTES

  fun asBytes(): ByteArray? = bytes

  enum class Type { BYTES }

  companion object {
    fun fromBytes(bytes: ByteArray) = Payload(bytes)
  }
}

abstract class ConnectionLifecycleCallback {
  abstract fun onConnectionInitiated(endpointId: String, info: ConnectionInfo)
  abstract fun onConnectionResult(endpointId: String, result: ConnectionResolution)
  abstract fun onDisconnected(endpointId: String)
}

abstract class EndpointDiscoveryCallback {
  abstract fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo)
  abstract fun onEndpointLost(endpointId: String)
}

abstract class PayloadCallback {
  abstract fun onPayloadReceived(endpointId: String, payload: Payload)
  abstract fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate)
}
