/*
 * Checks getVerticalStackPosition, which places a message among its previous and next neighbours
 * as First, Middle or Last of a run. The cases expect a run to join only items with the same
 * direction, the same jid and the same class. A null neighbour counts as the end of the list.
 */
package com.lanvino.voip.ui.main.im

import com.lanvino.common.uireusable.datatypes.MessageListItemData
import com.lanvino.voip.ui.main.im.ConvAdapter.VerticalStackPosition.First
import com.lanvino.voip.ui.main.im.ConvAdapter.VerticalStackPosition.Last
import com.lanvino.voip.ui.main.im.ConvAdapter.VerticalStackPosition.Middle
import org.junit.Assert.assertEquals
import org.junit.Test

class VerticalStackPositionTest {
    /**
     * Same constructor as the base type, so a FileItem differs from a plain item only by its
     * class, which is enough to break a run.
     */
    private class FileItem(incoming: Boolean, jid: String) : MessageListItemData(incoming, jid)

    /**
     * Three separate instances with equal direction and jid, so each run in these cases is made of
     * distinct objects that match by their fields.
     */
    private val alice = MessageListItemData(true, "alice@example.com")
    private val alice2 = MessageListItemData(true, "alice@example.com")
    private val alice3 = MessageListItemData(true, "alice@example.com")

    @Test
    fun aRunOfThreeIsFirstMiddleLast() {
        assertEquals(First, getVerticalStackPosition(null, alice, alice2))
        assertEquals(Middle, getVerticalStackPosition(alice, alice2, alice3))
        assertEquals(Last, getVerticalStackPosition(alice2, alice3, null))
    }

    @Test
    fun directionSenderOrItemTypeBreaksTheRun() {
        val outgoing = MessageListItemData(false, "alice@example.com")
        val bob = MessageListItemData(true, "bob@example.com")
        val file = FileItem(true, "alice@example.com")
        assertEquals(First, getVerticalStackPosition(outgoing, alice, alice2))
        assertEquals(First, getVerticalStackPosition(bob, alice, alice2))
        assertEquals(First, getVerticalStackPosition(file, alice, alice2))
        // A FileItem after the run ends it, as it does before the run, so the class is compared
        // with the next neighbour as well as the previous one.
        assertEquals(Last, getVerticalStackPosition(alice, alice2, file))
        assertEquals(Last, getVerticalStackPosition(alice, alice2, bob))
        // no matching neighbour on either side: First, never Last
        assertEquals(First, getVerticalStackPosition(bob, alice, outgoing))
    }
}
