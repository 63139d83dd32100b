/*
 * Tests the ringtone and status notification preferences through the Settings tab. A
 * ContentProvider registered under the MediaStore authority supplies two ringtones.
 * ShadowMediaPlayer gets media info for the app's ringtone and both ringtone URIs, so a preview
 * can play. The test picks Chimes, checks it is stored and still shown after reopening, and checks
 * that picking it again after the setting changed stores it again. It then toggles the status
 * notification and checks the foreground state of ControllersService.
 */
package com.lanvino.voip.ui.main.settings

import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.util.ControllersService
import com.lanvino.common.util.Utils
import com.lanvino.voip.ui.main.MainActivity
import com.lanvino.voip.ui.main.settings.MainScreenUser.settle
import com.lanvino.voip.ui.main.settings.MainScreenUser.tap
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The preferences screen of the Settings tab. Its own class: the status notification follows the settings of the JVM's first test. */
@RunWith(RobolectricTestRunner::class)
class PreferencesTest {
    /** The device's ringtones as MediaStore lists them to RingtoneManager (Robolectric has none): id and title. */
    class Ringtones : ContentProvider() {
        /**
         * The ids become the last segment of the internal content URI, so Chimes is stored as
         * ".../2".
         */
        private val rows = listOf(1 to "Bells", 2 to "Chimes")

        /**
         * Serves both the list query, whose URI ends in "media", and a single-row query by id; any
         * other last segment gives an empty cursor.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
            // With no projection given, the cursor has only id and title columns.
            val columns = projection ?: arrayOf(MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE)
            return MatrixCursor(columns).apply {
                // For example ".../media" yields both rows, ".../2" only Chimes.
                rows.filter { uri.lastPathSegment == "media" || uri.lastPathSegment == it.first.toString() }.forEach { (id, title) ->
                    addRow(columns.map { column ->
                        when (column) {
                            MediaStore.Audio.Media._ID -> id
                            // The title key is answered with the plain title; every other
                            // requested column gets the internal content URI string.
                            MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.TITLE_KEY -> title
                            else -> MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString()
                        }
                    })
                }
            }
        }

        /**
         * Read-only provider: creation succeeds, getType is null, inserts return null and updates
         * and deletes report no rows.
         */
        override fun onCreate() = true
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    /** Taps the preference row that shows [title]. */
    private fun tapPreference(main: MainActivity, title: String) {
        val views = ArrayList<View>()
        // findViewsWithText matches case-insensitive substrings, so the exact comparison on the
        // next line picks the title itself.
        main.window.decorView.findViewsWithText(views, title, View.FIND_VIEWS_WITH_TEXT)
        var row = views.first { (it as TextView).text == title }
        // Climbs from the title to the RecyclerView's direct child, which is the row that takes
        // the click.
        while (row.parent !is RecyclerView) row = row.parent as View
        row.performClick()
        settle()
    }

    /**
     * isShown is true only when the view and every ancestor are visible, so hidden matches do not
     * count.
     */
    private fun shows(main: MainActivity, text: String) = ArrayList<View>().also { main.window.decorView.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.any { it.isShown }

    @Test
    fun aFreshStartShowsTheAppsRingtoneAndTheRingtoneChosenAndPreviewedIsSavedAndTheStatusSwitchTurnsTheStatusNotificationOffAndOn() {
        // Must run before launch so the ringtone dialog can list the two rows.
        Robolectric.setupContentProvider(Ringtones::class.java, MediaStore.AUTHORITY)
        // MediaInfo(1000, 0) gives each source a 1000 ms duration and no preparation delay.
        for (uri in listOf(Utils.getAppRingtoneUriStr(BriaGraph.application)) + (1..2).map { "${MediaStore.Audio.Media.INTERNAL_CONTENT_URI}/$it" })
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(BriaGraph.application, Uri.parse(uri)), ShadowMediaPlayer.MediaInfo(1000, 0))
        val main = MainScreenUser.launch()
        tap(main, "Settings")
        tap(main, "Preferences")

        tapPreference(main, "Ringtone")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        assertEquals(0, list.checkedItemPosition)          // a fresh start: the app's own ringtone, checked and shown
        assertTrue(shows(main, list.adapter.getItem(0).toString()))
        assertNotEquals(0, main.resources.getIdentifier("ringtone", "raw", main.packageName))     // the sound it names
        // Found by title, not by a fixed index, since the dialog puts the app's ringtone first.
        val chimes = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == "Chimes" }
        list.performItemClick(list.adapter.getView(chimes, null, list), chimes, chimes.toLong())
        // Lets the preview started by the click run on the main looper before confirming.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Chimes has id 2, so the stored value is the internal content URI with "/2".
        assertEquals("${MediaStore.Audio.Media.INTERNAL_CONTENT_URI}/2", BriaGraph.settings.getStr(ESetting.Ringtone))
        // opened again, the page keeps the choice: its row and the dialog show it
        main.onBackPressed()
        settle()
        tap(main, "Preferences")
        assertEquals("${MediaStore.Audio.Media.INTERNAL_CONTENT_URI}/2", BriaGraph.settings.getStr(ESetting.Ringtone))
        assertTrue(shows(main, "Chimes"))
        tapPreference(main, "Ringtone")
        val reopened = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(chimes, reopened.listView.checkedItemPosition)
        reopened.dismiss()
        settle()
        // the stored ringtone changes meanwhile (Bells); Chimes chosen again is stored again
        BriaGraph.settings.set(ESetting.Ringtone, "${MediaStore.Audio.Media.INTERNAL_CONTENT_URI}/1")
        tapPreference(main, "Ringtone")
        val again = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        again.performItemClick(again.adapter.getView(chimes, null, again), chimes, chimes.toLong())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Picking Chimes still writes it, even though it is the dialog's previous choice.
        assertEquals("${MediaStore.Audio.Media.INTERNAL_CONTENT_URI}/2", BriaGraph.settings.getStr(ESetting.Ringtone))

        // Shadow of the running service, read for its foreground state.
        val service = shadowOf(ControllersService.get())
        tapPreference(main, "Status notification")
        // The first tap turns the setting off, so it was on after the launch.
        assertFalse(BriaGraph.settings.getBool(ESetting.NotificationsStatusEnabled))
        assertTrue(service.isForegroundStopped)
        tapPreference(main, "Status notification")
        assertTrue(BriaGraph.settings.getBool(ESetting.NotificationsStatusEnabled))
        assertFalse(service.isForegroundStopped)
        // After the second tap the service is in the foreground again with a notification.
        assertNotNull(service.lastForegroundNotification)
    }
}
