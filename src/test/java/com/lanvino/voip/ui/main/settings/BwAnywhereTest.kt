/*
 * Drives the BroadWorks Anywhere screen from the Settings tab against a local HTTP server that
 * answers the XSI requests. The server keeps its locations in numbers and holds back its first
 * read until the test opens loaded. That lets the screen open with no data and no rows. Once the
 * module has loaded, the test reopens the screen, then adds, edits and deletes a number through
 * the screen's dialogs. After each step it waits until the server's list and the rows shown agree.
 */
package com.lanvino.voip.ui.main.settings

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import com.lanvino.common.controller.settings.ESetting
import com.lanvino.common.modules.BriaGraph
import com.lanvino.voip.ui.main.settings.MainScreenUser.tap
import com.lanvino.voip.ui.main.settings.MainScreenUser.top
import com.lanvino.voip.ui.main.settings.bw.BwAnywhereScreen
import com.lanvino.voip.ui.shared.StartUp
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** BroadWorks Anywhere from the Settings tab. Its own class: the BroadWorks module keeps the settings of the JVM's first test. */
@RunWith(RobolectricTestRunner::class)
class BwAnywhereTest {
    /** The XSI server's BroadWorks Anywhere locations of alice@example.com (Basic auth, password "secret"); it answers the first read once [loaded]. */
    private val numbers = CopyOnWriteArrayList(listOf("5550100"))
    /**
     * Opened only by the test; the GET handler waits on it for at most 20 seconds.
     */
    private val loaded = CountDownLatch(1)
    /**
     * Port 0 lets the system choose a free port, read back later through server.address.port for
     * the XSI URL. The cached pool gives each exchange its own thread, so a GET blocked on the
     * latch does not hold up later requests.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            val path = ex.requestURI.path.substringAfter("/services/BroadWorksAnywhere")
            // The first phoneNumber in the request body, or null when there is none, as for GET
            // and DELETE.
            val number = Regex("<phoneNumber>(.*?)</phoneNumber>").find(String(ex.requestBody.readBytes()))?.groupValues?.get(1)
            // For an add, "/Location" lacks the trailing slash, so location stays "/Location",
            // which never matches a stored number.
            val location = path.removePrefix("/Location/")
            val authorized = ex.requestHeaders.getFirst("Authorization") == "Basic " + Base64.getEncoder().encodeToString("alice@example.com:secret".toByteArray())
            // null means reply 401; a string means reply 200 with that body, which is empty for
            // the writes.
            val answer = when {
                !authorized -> null
                // Blocks this exchange until the test counts loaded down; the await result is
                // ignored, so after 20 seconds the list is sent regardless.
                ex.requestMethod == "GET" && path.isEmpty() -> loaded.await(20, TimeUnit.SECONDS).let {
                    "<BroadWorksAnywhere xmlns=\"http://schema.broadsoft.com/xsi\"><alertAllLocationsForClickToDialCalls>false</alertAllLocationsForClickToDialCalls>" +
                        "<locations>" + numbers.joinToString("") { "<location><phoneNumber>$it</phoneNumber><active>true</active></location>" } + "</locations></BroadWorksAnywhere>"
                }
                // An add appends, which is why the later list reads "5550100" then "5550200".
                ex.requestMethod == "POST" && path == "/Location" && number != null -> "".also { numbers += number }
                // An edit replaces the matching number in place and keeps its position in the
                // list.
                ex.requestMethod == "PUT" && location in numbers && number != null -> "".also { numbers.replaceAll { n -> if (n == location) number else n } }
                ex.requestMethod == "DELETE" && location in numbers -> "".also { numbers.remove(location) }
                else -> null
            }
            val bytes = answer.orEmpty().toByteArray()
            // In HttpServer a length of -1 means no body, while 0 would mean a body of unknown
            // length, so empty answers send -1.
            ex.sendResponseHeaders(if (answer == null) 401 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * Stops listening at once after each test.
     */
    @After
    fun stop() = server.stop(0)

    /**
     * The recycler is measured and laid out by hand at 1000 by 2000 pixels so its rows exist as
     * children. Each row is a LinearLayout: its first child is the number text, and the test taps
     * its second child to delete.
     */
    private fun shown(screen: BwAnywhereScreen): List<LinearLayout> = screen.binding.bwAnywhereRecycler.run {
        measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1000, 2000)
        children.map { it as LinearLayout }.toList()
    }

    private fun numbersShown(screen: BwAnywhereScreen) = shown(screen).map { (it.getChildAt(0) as TextView).text.toString() }

    /** The dialog the screen shows half a second after a tap. */
    private fun dialog(): AlertDialog {
        // Runs the main looper 600 ms, past the screen's half-second delay, so the dialog exists
        // when it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private fun enterNumber(number: String) = dialog().run {
        // Depth-first search of the dialog's view tree for its first EditText.
        fun edit(view: View): EditText? = view as? EditText ?: (view as? ViewGroup)?.children?.firstNotNullOfOrNull { edit(it) }
        edit(window!!.decorView)!!.setText(number)
        getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    }

    private fun BwAnywhereScreen.row(number: String) = shown(this).first { (it.getChildAt(0) as TextView).text == number }

    @Test
    fun opensBeforeItsDataHasLoadedAndAddsEditsAndRemovesANumberOnTheXsiServer() {
        // Committed before launch, so the Settings tab offers BroadWorks Anywhere and the module
        // talks to this server as alice.
        BriaGraph.settings.startTransaction().apply {
            set(ESetting.FeatureBroadWorks, true); set(ESetting.BroadWorksEnabled, true); set(ESetting.BroadWorksXsiUrl, "http://127.0.0.1:${server.address.port}")
            set(ESetting.BroadWorksUserName, "alice@example.com"); set(ESetting.BroadWorksPassword, "secret")
        }.commitUpdates()
        val main = MainScreenUser.launch()
        tap(main, "Settings")
        tap(main, "BroadWorks Anywhere")
        // Empty because the server is still holding the first read.
        assertEquals(emptyList<String>(), numbersShown(top(main) as BwAnywhereScreen))

        loaded.countDown()
        // Waits until the module holds loaded data.
        assertTrue(StartUp.runUntil { BriaGraph.broadWorksModule!!.broadWorksAnywhere != null })
        // Back and open again, so the new screen is built from the loaded data.
        main.onBackPressedDispatcher.onBackPressed()
        tap(main, "BroadWorks Anywhere")
        val screen = top(main) as BwAnywhereScreen
        assertEquals(listOf("5550100"), numbersShown(screen))

        screen.binding.bwAnywhereAddButton.performClick()
        enterNumber("5550200")
        // First waits for the server to receive the add, then for the rows to show the same list.
        assertTrue(StartUp.runUntil { numbers == listOf("5550100", "5550200") })
        assertTrue(StartUp.runUntil { numbersShown(screen) == numbers })

        // Tapping a row opens a number dialog for that row; entering 5550300 edits it.
        screen.row("5550200").performClick()
        enterNumber("5550300")
        assertTrue(StartUp.runUntil { numbers == listOf("5550100", "5550300") })
        assertTrue(StartUp.runUntil { numbersShown(screen) == numbers })

        // Second child of the row, followed by a confirming dialog.
        screen.row("5550300").getChildAt(1).performClick()
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(StartUp.runUntil { numbers == listOf("5550100") })
        // Also checks the module's own copy of the numbers, so all three views end in the same
        // list.
        assertTrue(StartUp.runUntil { numbersShown(screen) == numbers && BriaGraph.broadWorksModule!!.broadWorksAnywhere!!.phoneNumbers == numbers })
    }
}
