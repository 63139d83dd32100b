/*
 * Checks that shutting down the contacts change notifier removes its observer on the contacts URI.
 */
package com.lanvino.common.androidcontacts

import android.Manifest
import android.provider.ContactsContract
import com.lanvino.common.modules.BriaGraph
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AndroidContactsChangeNotifierTest {
    @Test
    fun shutdownUnregistersTheContactsObserver() {
        shadowOf(BriaGraph.application).grantPermissions(Manifest.permission.READ_CONTACTS)
        // The permissions observable is refreshed after the grant, and the assertion below then
        // expects exactly one observer.
        BriaGraph.permissionsObservable.update()
        // This is a lambda, so each call reads the observer list as it is at that moment.
        val observers = { shadowOf(BriaGraph.application.contentResolver).getContentObservers(ContactsContract.Contacts.CONTENT_URI) }
        val notifier = BriaGraph.androidContactsChangeNotifier
        assertEquals(1, observers().size)

        notifier.shutdown()
        assertEquals(0, observers().size)
    }
}
