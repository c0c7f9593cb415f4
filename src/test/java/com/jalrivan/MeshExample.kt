/*
 * Prints a walk-through under Robolectric, with each phone's events printed as they arrive. Each
 * phone named in the phones system property starts, then the first broadcasts the message property
 * and rescans, and the last stops. stopAll runs at the end because all phones share one static
 * medium.
 */
package com.jalrivan

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Calls the module of each phone as JavaScript would and prints what JavaScript would get. */
@RunWith(RobolectricTestRunner::class)
class MeshExample {

  @Test
  fun run() {
    val phones = System.getProperty("phones", "Alice,Bob,Carol").split(",").map { Phone(it, print = true) }
    phones.forEach { println("${it.name}: start -> ${it.start()}") }
    val first = phones.first()
    val message = System.getProperty("message", "Hello mesh")
    println("${first.name}: broadcast -> ${first.call { broadcast(message, null, it) }}")
    println("${first.name}: rescan -> ${first.call { rescan(it) }}")
    println("${phones.last().name}: stop -> ${phones.last().call { stop(it) }}")
    Phone.stopAll()
  }
}
