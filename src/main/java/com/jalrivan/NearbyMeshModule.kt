/*
 * Connects this device to Google Nearby Connections so devices with the same service ID advertise,
 * discover each other and form a cluster of direct links. Discovered endpoints are recorded in
 * nearbyEndpointNames and offered a connection while connected plus pending endpoints stay under
 * the cap. The lifecycle callback moves endpoints from pending to connected and emits peer events,
 * and on a failed result or disconnect it tries to fill the freed slot from known endpoints.
 * Incoming byte payloads are decoded as UTF-8 and emitted as onMeshMessage, and broadcast sends
 * text to connected peers. rescan does nothing until start has set discoveryOptions.
 */
package com.jalrivan

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.connection.AdvertisingOptions
import com.google.android.gms.nearby.connection.ConnectionInfo
import com.google.android.gms.nearby.connection.ConnectionLifecycleCallback
import com.google.android.gms.nearby.connection.ConnectionResolution
import com.google.android.gms.nearby.connection.ConnectionsClient
import com.google.android.gms.nearby.connection.ConnectionsStatusCodes
import com.google.android.gms.nearby.connection.DiscoveredEndpointInfo
import com.google.android.gms.nearby.connection.DiscoveryOptions
import com.google.android.gms.nearby.connection.EndpointDiscoveryCallback
import com.google.android.gms.nearby.connection.Payload
import com.google.android.gms.nearby.connection.PayloadCallback
import com.google.android.gms.nearby.connection.PayloadTransferUpdate
import com.google.android.gms.nearby.connection.Strategy

import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class NearbyMeshModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  companion object {
    private const val SERVICE_ID = "com.jalrivan.SERVICE_ID"
    private val STRATEGY = Strategy.P2P_CLUSTER
    /**
     * The cap counts connected and pending endpoints together: for example, 4 connected and 2
     * pending leave no room for another request.
     */
    private const val MAX_DIRECT_CONNECTIONS = 6
  }

  private val connectionsClient: ConnectionsClient = Nearby.getConnectionsClient(reactContext)

  /**
   * This fallback name is the first 8 characters of a random UUID, and start replaces it with any
   * non-blank displayName.
   */
  private var localName: String = UUID.randomUUID().toString().take(8)

  /**
   * start sets this and rescan reuses it, so null means start has not yet run.
   */
  private var discoveryOptions: DiscoveryOptions? = null

  private val connectedEndpoints = ConcurrentHashMap.newKeySet<String>()
  /**
   * An endpoint stays here from requestConnection until its connection result arrives, the request
   * task fails, it is lost, or rescan or stop runs.
   */
  private val pendingEndpoints = ConcurrentHashMap.newKeySet<String>()
  /**
   * These are discovered endpoint IDs mapped to their advertised names, and they are the pool that
   * fillFreeSlotIfAny draws candidates from.
   */
  private val nearbyEndpointNames: MutableMap<String, String> = ConcurrentHashMap()

  private fun activeOrPendingCount(): Int = connectedEndpoints.size + pendingEndpoints.size

  /**
   * An endpoint is marked pending before the request, so a repeated discovery of it is ignored; a
   * failed request task unmarks it and frees the slot.
   */
  private fun requestConnectionIfRoom(endpointId: String) {
    if (endpointId in connectedEndpoints || endpointId in pendingEndpoints) {
      return
    }
    if (activeOrPendingCount() >= MAX_DIRECT_CONNECTIONS) {
      return
    }
    pendingEndpoints.add(endpointId)
    connectionsClient.requestConnection(localName, endpointId, connectionLifecycleCallback)
      .addOnFailureListener { pendingEndpoints.remove(endpointId) }
  }

  private fun fillFreeSlotIfAny() {
    if (activeOrPendingCount() >= MAX_DIRECT_CONNECTIONS) {
      return
    }
    // ConcurrentHashMap iteration order is unspecified, so no particular candidate is preferred.
    val candidate =
      nearbyEndpointNames.keys
        .firstOrNull { it !in connectedEndpoints && it !in pendingEndpoints }
        ?: return
    requestConnectionIfRoom(candidate)
  }

  private val payloadCallback =
    object : PayloadCallback() {
      override fun onPayloadReceived(endpointId: String, payload: Payload) {
        // Non-byte payloads such as files or streams are ignored.
        if (payload.type != Payload.Type.BYTES) {
          return
        }
        val bytes = payload.asBytes() ?: return
        val data = String(bytes, StandardCharsets.UTF_8)
        val map =
          Arguments.createMap().apply {
            putString("fromEndpointId", endpointId)
            putString("data", data)
          }
        sendEvent("onMeshMessage", map)
      }

      // Transfer progress is not tracked.
      override fun onPayloadTransferUpdate(endpointId: String, update: PayloadTransferUpdate) {}
    }

  private val connectionLifecycleCallback =
    object : ConnectionLifecycleCallback() {
      override fun onConnectionInitiated(endpointId: String, info: ConnectionInfo) {
        // Every initiated connection is accepted without checking info, whether it was requested
        // locally or by the remote side.
        connectionsClient.acceptConnection(endpointId, payloadCallback)
      }

      // The pending mark is cleared whatever the outcome.
      override fun onConnectionResult(endpointId: String, result: ConnectionResolution) {
        pendingEndpoints.remove(endpointId)
        if (result.status.statusCode == ConnectionsStatusCodes.STATUS_OK) {
          connectedEndpoints.add(endpointId)
          val map =
            Arguments.createMap().apply {
              putString("endpointId", endpointId)
              // An endpoint that never appeared in discovery, for example one that connected to
              // us, is reported under its endpoint ID.
              putString("endpointName", nearbyEndpointNames[endpointId] ?: endpointId)
            }
          sendEvent("onPeerConnected", map)
        } else {
          // A failed attempt has already freed its pending slot, so another discovered endpoint is
          // tried.
          fillFreeSlotIfAny()
        }
      }

      override fun onDisconnected(endpointId: String) {
        connectedEndpoints.remove(endpointId)
        val map =
          Arguments.createMap().apply {
            putString("endpointId", endpointId)
            putString("endpointName", nearbyEndpointNames[endpointId] ?: endpointId)
          }
        sendEvent("onPeerDisconnected", map)
        // If the peer is still discoverable, it is retried first, provided there is room;
        // otherwise any other known endpoint is tried.
        if (endpointId in nearbyEndpointNames) {
          requestConnectionIfRoom(endpointId)
        } else {
          fillFreeSlotIfAny()
        }
      }
    }

  private val endpointDiscoveryCallback =
    object : EndpointDiscoveryCallback() {
      override fun onEndpointFound(endpointId: String, info: DiscoveredEndpointInfo) {
        // A rediscovery overwrites the stored name.
        nearbyEndpointNames[endpointId] = info.endpointName
        requestConnectionIfRoom(endpointId)
      }

      override fun onEndpointLost(endpointId: String) {
        // connectedEndpoints is left as is, so a connected peer stays counted until
        // onDisconnected.
        nearbyEndpointNames.remove(endpointId)
        pendingEndpoints.remove(endpointId)
      }
    }

  override fun getName(): String = "NearbyMesh"

  private fun sendEvent(eventName: String, params: WritableMap) {
    reactApplicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
      .emit(eventName, params)
  }

  /**
   * The promise resolves with localName right away, without waiting for advertising or discovery
   * to start; a failure of either arrives later as onMeshError with stage "advertise" or
   * "discover".
   */
  @ReactMethod
  fun start(displayName: String, promise: Promise) {
    if (displayName.isNotBlank()) {
      localName = displayName
    }

    val advertisingOptions = AdvertisingOptions.Builder().setStrategy(STRATEGY).build()
    discoveryOptions = DiscoveryOptions.Builder().setStrategy(STRATEGY).build()

    connectionsClient
      .startAdvertising(
        localName,
        SERVICE_ID,
        connectionLifecycleCallback,
        advertisingOptions,
      )
      .addOnFailureListener { e ->
        sendEvent("onMeshError", errorMap("advertise", e.message))
      }

    connectionsClient
      .startDiscovery(SERVICE_ID, endpointDiscoveryCallback, discoveryOptions!!)
      .addOnFailureListener { e ->
        sendEvent("onMeshError", errorMap("discover", e.message))
      }

    promise.resolve(localName)
  }

  /**
   * This forgets discovered names and pending marks, keeps connected peers, and restarts
   * discovery; it resolves false if start never ran.
   */
  @ReactMethod
  fun rescan(promise: Promise) {
    val options = discoveryOptions ?: run {
      promise.resolve(false)
      return
    }
    connectionsClient.stopDiscovery()
    nearbyEndpointNames.clear()
    pendingEndpoints.clear()
    connectionsClient
      .startDiscovery(SERVICE_ID, endpointDiscoveryCallback, options)
      .addOnFailureListener { e ->
        sendEvent("onMeshError", errorMap("discover", e.message))
      }
    promise.resolve(true)
  }

  /**
   * discoveryOptions is kept, so a later rescan restarts discovery even though advertising stays
   * off.
   */
  @ReactMethod
  fun stop(promise: Promise) {
    connectionsClient.stopAdvertising()
    connectionsClient.stopDiscovery()
    connectionsClient.stopAllEndpoints()
    connectedEndpoints.clear()
    pendingEndpoints.clear()
    nearbyEndpointNames.clear()
    promise.resolve(null)
  }

  /**
   * One UTF-8 byte payload goes to every connected endpoint except excludeEndpointId, and the
   * promise resolves with the target count before sending completes: for example, 3 connected
   * peers with one excluded resolves 2.
   */
  @ReactMethod
  fun broadcast(data: String, excludeEndpointId: String?, promise: Promise) {
    val payload = Payload.fromBytes(data.toByteArray(StandardCharsets.UTF_8))
    val targets =
      connectedEndpoints.filter { it != excludeEndpointId }

    if (targets.isNotEmpty()) {
      connectionsClient.sendPayload(targets, payload)
    }
    promise.resolve(targets.size)
  }

  private fun errorMap(stage: String, message: String?): WritableMap =
    Arguments.createMap().apply {
      putString("stage", stage)
      // A null exception message is reported as "unknown error".
      putString("message", message ?: "unknown error")
    }

  @ReactMethod
  fun addListener(@Suppress("UNUSED_PARAMETER") eventName: String) {
    // Required by RN NativeEventEmitter for event listeners
  }

  @ReactMethod
  fun removeListeners(@Suppress("UNUSED_PARAMETER") count: Int) {
    // Required by RN NativeEventEmitter for event listeners
  }
}
