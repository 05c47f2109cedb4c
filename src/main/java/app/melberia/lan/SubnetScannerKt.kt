@file:JvmName("SubnetScannerKt")

package app.melberia.lan

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Scope for running discovery work on the IO dispatcher.
 */
fun discoveryScope(): CoroutineScope = CoroutineScope(Dispatchers.IO)
