// A stand-in for Google Play services' Nearby Connections.
// An in-process medium: each client is one phone. Callbacks run at once, on the caller's thread.

package com.google.android.gms.nearby.connection

/**
 * Failures come back as a plain Exception named after the status, whereas Play services fails the
 * task with an ApiException that carries a status code.
 */
class ConnectionsClient internal constructor() {

  private class Advert(val name: String, val serviceId: String, val callback: ConnectionLifecycleCallback)

  private val id = "EP${phones.size + 1}"
  private var advert: Advert? = null
  private var discovery: Pair<String, EndpointDiscoveryCallback>? = null
  private val connections = mutableMapOf<String, ConnectionLifecycleCallback>()
  private val accepted = mutableMapOf<String, PayloadCallback>()

  init {
    phones[id] = this
  }

  fun startAdvertising(name: String, serviceId: String, callback: ConnectionLifecycleCallback, options: AdvertisingOptions): Task {
    if (advert != null) return Task(Exception("STATUS_ALREADY_ADVERTISING"))
    advert = Advert(name, serviceId, callback)
    others().forEach { it.found(this) }
    return Task()
  }

  fun startDiscovery(serviceId: String, callback: EndpointDiscoveryCallback, options: DiscoveryOptions): Task {
    if (discovery != null) return Task(Exception("STATUS_ALREADY_DISCOVERING"))
    discovery = serviceId to callback
    others().forEach { found(it) }
    return Task()
  }

  fun stopAdvertising() {
    val serviceId = advert?.serviceId ?: return
    advert = null
    others().forEach { other -> other.discovery?.takeIf { it.first == serviceId }?.second?.onEndpointLost(id) }
  }

  fun stopDiscovery() {
    discovery = null
  }

  fun requestConnection(name: String, endpointId: String, callback: ConnectionLifecycleCallback): Task {
    val other = phones[endpointId]
    val otherCallback = other?.advert?.callback
    if (otherCallback == null || endpointId in connections) return Task(Exception("STATUS_ENDPOINT_UNKNOWN"))
    connections[endpointId] = callback
    other.connections[id] = otherCallback
    callback.onConnectionInitiated(endpointId, ConnectionInfo())
    otherCallback.onConnectionInitiated(id, ConnectionInfo())
    return Task()
  }

  fun acceptConnection(endpointId: String, payloadCallback: PayloadCallback): Task {
    val other = phones[endpointId]?.takeIf { endpointId in connections } ?: return Task(Exception("STATUS_ENDPOINT_UNKNOWN"))
    accepted[endpointId] = payloadCallback
    if (id in other.accepted) {
      val ok = ConnectionResolution(Status(ConnectionsStatusCodes.STATUS_OK))
      connections.getValue(endpointId).onConnectionResult(endpointId, ok)
      other.connections.getValue(id).onConnectionResult(id, ok)
    }
    return Task()
  }

  /**
   * No transfer update is ever reported here, whereas Play services calls onPayloadTransferUpdate
   * on both ends as a payload completes.
   */
  fun sendPayload(endpointIds: List<String>, payload: Payload): Task {
    endpointIds.filter { it in accepted }.forEach { phones.getValue(it).accepted[id]?.onPayloadReceived(id, payload) }
    return Task()
  }

  fun stopAllEndpoints() {
    val peers = connections.keys.map { phones.getValue(it) }
    connections.clear()
    accepted.clear()
    peers.forEach { it.accepted.remove(id); it.connections.remove(id)?.onDisconnected(id) }
  }

  private fun others() = phones.values.filter { it !== this }

  private fun found(other: ConnectionsClient) {
    val (serviceId, callback) = discovery ?: return
    val otherAdvert = other.advert?.takeIf { it.serviceId == serviceId } ?: return
    callback.onEndpointFound(other.id, DiscoveredEndpointInfo(otherAdvert.name))
  }

  companion object {
    private val phones = mutableMapOf<String, ConnectionsClient>()
  }
}
