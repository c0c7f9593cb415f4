// A stand-in for Google Play services' Nearby Connections.

package com.google.android.gms.nearby

import android.content.Context
import com.google.android.gms.nearby.connection.ConnectionsClient

/**
 * Context is ignored in this stub.
 */
object Nearby {

  /** Each client is one more phone on the in-process medium. */
  fun getConnectionsClient(context: Context) = ConnectionsClient()
}
