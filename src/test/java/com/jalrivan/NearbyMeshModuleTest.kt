/*
 * Drives NearbyMeshModule through Phone, where each phone is a module on the stub's in-process
 * Nearby medium, and checks start, the connection cap, broadcast, rescan and stop. That medium is
 * a static map shared by every test, so the After hook stops each phone made.
 */
package com.jalrivan

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NearbyMeshModuleTest {

  private fun started(vararg names: String) = names.map { Phone(it).apply { start() } }

  private fun Phone.peerNames() = events("onPeerConnected").map { it["endpointName"] }

  @After fun stopAll() = Phone.stopAll()

  @Test
  fun startResolvesTheNameOrAnIdAndReportsFailedStages() {
    val alice = Phone("Alice")
    assertEquals("Alice", alice.start())
    // A blank name resolves to a generated 8-character string.
    assertEquals(8, (Phone(" ").start() as String).length)
    // A second start fails both stub calls, so the module reports an onMeshError for each stage.
    alice.start()
    assertEquals(listOf("advertise", "discover"), alice.events("onMeshError").map { it["stage"] })
  }

  @Test
  fun phonesJoinUpToSixDirectConnectionsAndFillAFreedSlot() {
    val (alice, bob) = started("Alice", "Bob")
    assertEquals(listOf("Bob"), alice.peerNames())
    assertEquals(1, bob.peerNames().size)

    // Heidi, the eighth phone, joins only the first six, so six direct connections is the cap.
    val last = started("Carol", "Dan", "Eve", "Frank", "Grace", "Heidi").last()
    assertEquals(listOf("Alice", "Bob", "Carol", "Dan", "Eve", "Frank"), last.peerNames())
    alice.call { stop(it) }
    // Alice's stop frees a slot, and Grace, already discovered, fills it.
    assertEquals("Grace", last.peerNames()[6])
  }

  @Test
  fun broadcastSendsToEveryPeerButTheExcludedOne() {
    val (alice, bob, carol) = started("Alice", "Bob", "Carol")
    assertEquals(2, alice.call { broadcast("hi", null, it) })
    // This is Bob's id as Alice knows it, and excluding it leaves only Carol.
    val bobId = alice.events("onPeerConnected").first { it["endpointName"] == "Bob" }["endpointId"] as String
    assertEquals(1, alice.call { broadcast("hi", bobId, it) })
    val fromAlice = mapOf("fromEndpointId" to bob.events("onPeerConnected")[0]["endpointId"], "data" to "hi")
    assertEquals(listOf(fromAlice), bob.events("onMeshMessage"))
    assertEquals(listOf(fromAlice, fromAlice), carol.events("onMeshMessage"))
  }

  @Test
  fun rescanRestartsDiscoveryOnceStarted() {
    val alice = Phone("Alice")
    assertEquals(false, alice.call { rescan(it) })
    alice.start()
    assertEquals(true, alice.call { rescan(it) })
    started("Bob")
    assertEquals(listOf("Bob"), alice.peerNames())
  }

  @Test
  fun stopLeavesTheMesh() {
    val (alice, bob) = started("Alice", "Bob")
    assertEquals(null, alice.call { stop(it) })
    // Bob gets one disconnect event per connect event, with the same data.
    assertEquals(bob.events("onPeerConnected"), bob.events("onPeerDisconnected"))
    assertEquals(0, alice.call { broadcast("hi", null, it) })
  }
}
