/*
 * Lays out a RecyclerView like LinearLayoutManager, but an IndexOutOfBoundsException thrown during
 * onLayoutChildren is logged as a warning and that layout pass is skipped instead of crashing.
 */
package com.lanvino.common.uireusable

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lanvino.common.util.Log

/** A LinearLayoutManager that survives a layout against an adapter that changed under it. */
class PatchedLinearLayoutManager(context: Context, orientation: Int, reverseLayout: Boolean) :
    LinearLayoutManager(context, orientation, reverseLayout) {
    override fun onLayoutChildren(recycler: RecyclerView.Recycler, state: RecyclerView.State) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Only this exception type is caught; any other error still propagates.
            Log.w("PatchedLinearLayoutManager", "layout skipped", e)
        }
    }
}
