/*
 * The call history screens. ComposeHistoryScreen collects every log entry from the repository
 * flow. On each new list it records the ids of unread missed calls before marking all entries
 * read, so those rows stay flagged as new for as long as this composition lives. Clicking a row or
 * the recordings button opens a new compose holder, with a start int and, for a row, the party's
 * number in the bundle. SingleUserCallHistory reads that number back. Both screens share
 * CallLogList, which asks for confirmation inline before deleting a row.
 */
package com.lanvino.voip.composeui.purecomposescreens.composecallhistory

import android.os.Bundle
import android.text.format.DateUtils
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.os.bundleOf
import com.lanvino.common.controller.calllog.db.calllogtable.CallLogEntity
import com.lanvino.common.controller.calllog.db.calllogtable.CallType
import com.lanvino.common.modules.BriaGraph
import com.lanvino.common.uiframework.screens.AbstractScreen
import com.lanvino.voip.R
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme
import com.lanvino.voip.ui.main.misc.EMainScreenList
import kotlinx.coroutines.rx2.await

/** The ComposeHolder's bundle key of its start int, and the party a SingleUserCallHistory shows. */
private const val START = "composeStartsWithScreen"
/**
 * Written into the bundle by a History row click and read back by SingleUserCallHistory, so both
 * sides must use this constant.
 */
const val CALL_HISTORY_NUMBER = "callHistoryNumber"

/**
 * The History route: the call history newest first; the missed calls unread when shown are marked new while it is shown,
 * and stored as read. A row opens that party's calls (start int 39), the button the recordings (start int 51); a row's
 * delete button removes it after a yes.
 */
@Composable
fun ComposeHistoryScreen(coordinator: AbstractScreen<*, *>) {
    // remember creates the flow once per composition. Until it first emits, the empty list makes
    // CallLogList show the empty-history text.
    val entries by remember { BriaGraph.callLogRepo.getAllNewImpl() }.collectAsState(emptyList())
    // Lives only as long as this composition; once the entries are stored as read, this list is
    // what keeps their new marker.
    val newMissed = remember { mutableStateListOf<Long>() }
    // Runs again for each emitted list. The ids are saved before markAllRead, because the
    // re-emitted entries will report unread as false. The early return stops the effect from
    // writing to the repository when nothing is unread.
    LaunchedEffect(entries) {
        val unread = entries.filter { it.callType == CallType.MISSED && it.unread }
        if (unread.isEmpty()) return@LaunchedEffect
        newMissed += unread.map { it.id }
        BriaGraph.callLogRepo.markAllRead().await()
    }
    Column {
        // The recordings open in a fresh holder screen rather than as a route inside this NavHost.
        TextButton(onClick = { coordinator.flow(bundleOf(START to 51)).goTo(EMainScreenList.COMPOSE_HOLDER) }) {
            Text(stringResource(R.string.tHistoryRecordings))
        }
        // The row's number travels in the bundle under CALL_HISTORY_NUMBER, beside start int 39.
        CallLogList(entries, newMissed) { entry ->
            coordinator.flow(bundleOf(START to 39, CALL_HISTORY_NUMBER to entry.number)).goTo(EMainScreenList.COMPOSE_HOLDER)
        }
    }
}

/** The calls with the number that [arguments] name (start int 39). */
@Composable
fun SingleUserCallHistory(arguments: Bundle?) {
    // With no arguments or no number, the query runs for an empty string.
    val number = arguments?.getString(CALL_HISTORY_NUMBER).orEmpty()
    // remember is keyed on the number, so a different number builds a new flow.
    val entries by remember(number) { BriaGraph.callLogRepo.getAllCallLogsForSingleUserAsFlowImpl(listOf(number)) }.collectAsState(emptyList())
    // No new markers and a null click handler, so rows here are neither bold nor clickable.
    CallLogList(entries, emptyList(), null)
}

@Composable
private fun CallLogList(entries: List<CallLogEntity>, newMissed: List<Long>, onClick: ((CallLogEntity) -> Unit)?) {
    // One pending id for the whole list: tapping another row's delete moves the confirmation to
    // that row.
    var pendingDelete by remember { mutableStateOf<Long?>(null) }
    // The empty text is drawn above an empty LazyColumn rather than instead of it.
    if (entries.isEmpty()) Text(stringResource(R.string.tHistoryEmpty), Modifier.padding(16.dp))
    LazyColumn {
        items(entries, key = { it.id }) { entry ->
            val row = if (onClick == null) Modifier else Modifier.clickable { onClick(entry) }
            // The name, or the number when the name is empty, is used for the row title and the
            // delete button's description.
            val party = entry.name.ifEmpty { entry.number }
            Row(row.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    val new = entry.id in newMissed
                    Text(party, fontWeight = if (new) FontWeight.Bold else FontWeight.Normal)
                    // Any call type other than MISSED and INCOMING is labelled outgoing.
                    val direction = stringResource(when (entry.callType) {
                        CallType.MISSED -> R.string.tHistoryMissed
                        CallType.INCOMING -> R.string.tPhoneTabIncoming
                        else -> R.string.tHistoryOutgoing
                    })
                    // entry.date is passed to DateUtils as epoch milliseconds and shown with both
                    // date and time.
                    val time = DateUtils.formatDateTime(LocalContext.current, entry.date, DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
                    // listOfNotNull leaves out the new label for rows that are not new, so the
                    // line reads "direction · time", or "direction · time · new" for a new missed
                    // call.
                    Text(listOfNotNull(direction, time, if (new) stringResource(R.string.tHistoryNew) else null).joinToString(" · "),
                        color = if (entry.callType == CallType.MISSED) ComposeApplicationTheme.colors.error else ComposeApplicationTheme.colors.onBackground)
                }
                IconButton(onClick = { pendingDelete = entry.id }) { Icon(Icons.Filled.Delete, stringResource(R.string.tHistoryDelete, party)) }
            }
            if (pendingDelete == entry.id) Row(Modifier.padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.tAreYouSureDialog), Modifier.weight(1f))
                TextButton(onClick = { pendingDelete = null }) { Text(stringResource(R.string.tNo)) }
                // The confirmation is cleared before the delete is subscribed. The row then
                // disappears when the repository flow emits the list without it.
                TextButton(onClick = { pendingDelete = null; BriaGraph.callLogRepo.delete(entry).subscribe() }) { Text(stringResource(R.string.tYes)) }
            }
        }
    }
}
