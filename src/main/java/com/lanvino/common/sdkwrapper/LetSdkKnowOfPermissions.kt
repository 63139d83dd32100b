/*
 * Pairs the latest SipStackManager with the latest Bluetooth-connect permission flag and hands
 * each pair whose flag is true to LetSdkKnowOfBluetoothConnect. Nothing passes until both sources
 * have emitted, and a new manager is told again if the flag is already true.
 */
package com.lanvino.common.sdkwrapper

import com.lanvino.common.permission.PermissionsObservable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.reactive.asFlow
import kotlinx.coroutines.rx2.asFlow

/** Tells each SipStackManager's SDK phone of the Bluetooth connect permission whenever it is granted. */
class LetSdkKnowOfPermissions(scope: CoroutineScope, permissionsObservable: PermissionsObservable) {
    private val job by lazy {
        scope.launch {
            SipStackManagerInstanceObservable.getObservable().asFlow()
                    .combine(permissionsObservable.bluetoothConnect.asFlow()) { manager, granted -> manager to granted }
                    .filter { it.second }
                    .collect(LetSdkKnowOfBluetoothConnect)
        }
    }

    /**
     * Reading the lazy job launches the coroutine on the first call only; later calls change
     * nothing.
     */
    fun ensureStarted() {
        job
    }
}
