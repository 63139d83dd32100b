/*
 * Turns contacts-provider change notifications into GenericSignal events on a Flowable. Once the
 * read-contacts permission passes ReadContactsFilter, a ContentObserver on Contacts.CONTENT_URI
 * and its descendants is registered, and every changed URI it reports emits one signal through a
 * serialized PublishProcessor. Consumers read flowable, which keeps only the latest signal under
 * backpressure, and shutdown ends both the permission subscription and the observer.
 */
package com.lanvino.common.androidcontacts

import android.content.ContentResolver
import android.database.ContentObserver
import android.net.Uri
import android.os.Build
import android.provider.ContactsContract
import com.lanvino.common.permission.PermissionsObservable
import com.lanvino.common.rx.GenericSignal
import com.lanvino.common.util.Log
import com.lanvino.common.util.ThreadExecutors
import io.reactivex.Flowable
import io.reactivex.processors.FlowableProcessor
import io.reactivex.processors.PublishProcessor

private const val TAG = "AndroidContactsChangeNotifier"

class AndroidContactsChangeNotifier(
    private val contentResolver: ContentResolver,
    permissionsObservable: PermissionsObservable
) {

    /**
     * Serialized because onNext is called from the observer's background handler thread; a
     * PublishProcessor delivers only signals emitted after a consumer subscribes.
     */
    private val processor: FlowableProcessor<GenericSignal> = PublishProcessor.create<GenericSignal>().toSerialized()

    private val contentObserver =
        object : ContentObserver(ThreadExecutors.getBackgroundHandler()) {
            // Calls update with its default empty list, so this overload emits no signal.
            override fun onChange(selfChange: Boolean) {
                update()
            }

            @Deprecated("Deprecated in Java")
            override fun onChange(selfChange: Boolean, uri: Uri?) {
                // Below API 30 this overload does the emitting; a null uri emits nothing.
                if (Build.VERSION.SDK_INT < 30 && uri != null) {
                    update(listOf(uri))
                }
            }

            override fun onChange(selfChange: Boolean, uris: Collection<Uri>, flags: Int) {
                // The framework default for this overload forwards each URI to the single-uri
                // overload, which is why that overload checks the API level, so that nothing is
                // emitted twice.
                super.onChange(selfChange, uris, flags)
                // From API 30 on, changes are handled through this overload
                if (Build.VERSION.SDK_INT >= 30) {
                    update(uris.toList())
                }
            }

            override fun deliverSelfNotifications(): Boolean {
                Log.inDebug(
                    TAG,
                    "deliverSelfNotifications"
                )
                return super.deliverSelfNotifications()
            }
        }

    private val disposable = permissionsObservable
        .readContacts
        .filter(ReadContactsFilter)
        .subscribe({
            contentResolver
                .registerContentObserver(
                    ContactsContract.Contacts.CONTENT_URI,
                    true,
                    contentObserver
                )
            Log.d(TAG, "Registered content observer.5")
        }, ChangeNotifierErrorLogger)

    private fun update(uris: List<Uri> = emptyList()) {
        Log.inDebug(
            TAG,
            uris.toString()
        )
        // One signal per URI, so a batch of three changed URIs emits three signals.
        uris.forEach {
            Log.inDebug(
                TAG,
                "onChange"
            )
            processor.onNext(GenericSignal)
        }
    }

    fun shutdown() {
        // Ends the permission subscription so no further registrations happen, and stops the observer.
        disposable.dispose()
        contentResolver.unregisterContentObserver(contentObserver)
    }

    /**
     * Each read wraps the processor anew; a slow subscriber drops intermediate signals and
     * receives only the most recent one.
     */
    val flowable: Flowable<GenericSignal> get() = processor.onBackpressureLatest()
}
