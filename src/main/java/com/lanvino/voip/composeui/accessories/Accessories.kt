/*
 * Small shared composables for the compose screens. annotateText bolds every case-insensitive
 * match of a search term, for highlighting results. The avatar stacks an optional presence badge
 * on a 40 dp image or a tinted circle. The card shows its header and, when allowed, the expanded
 * content, with click and long click on the whole card. The search field grows to the row's free
 * width beside a close button.
 */
package com.lanvino.voip.composeui.accessories

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Card
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.TextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.lanvino.voip.composeui.theme.ComposeApplicationTheme

/** [text] with each occurrence of [searched] (ignoring case) in bold. */
fun annotateText(text: String, searched: String): AnnotatedString = buildAnnotatedString {
    append(text)
    // This return is required: with an empty term, indexOf would return the same index forever and
    // the loop below would never end.
    if (searched.isEmpty()) return@buildAnnotatedString
    // Example: in "Anna Banana" with "an", matches are found at 0, 6 and 8. Each search resumes at
    // the end of the last match, so ranges 0–2, 6–8 and 8–10 turn bold and no two matches overlap.
    var at = text.indexOf(searched, ignoreCase = true)
    while (at >= 0) {
        addStyle(SpanStyle(fontWeight = FontWeight.Bold), at, at + searched.length)
        at = text.indexOf(searched, at + searched.length, ignoreCase = true)
    }
}

/** A round avatar ([avatarIcon], else a plain circle) with the presence icon at its corner when presence is known. */
@Composable
fun AvatarIconWithPresenceStatus(avatarIcon: Int?, isPresenceAvailable: Boolean, presenceIcon: Int) {
    // A Box stacks its children, so the 12 dp presence image is drawn over the avatar's bottom-end
    // corner.
    Box(Modifier.size(40.dp)) {
        if (avatarIcon != null) Image(painterResource(avatarIcon), null, Modifier.size(40.dp))
        else Box(Modifier.size(40.dp).background(ComposeApplicationTheme.colors.primary.copy(alpha = 0.3f), CircleShape))
        if (isPresenceAvailable) Image(painterResource(presenceIcon), null, Modifier.size(12.dp).align(Alignment.BottomEnd))
    }
}

/** A card showing [header], and [content] below it while [expanded]. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CardWithAnimation(
    animateContent: Boolean,
    animDuration: Int,
    iconSize: Dp,
    expandable: Boolean,
    expanded: Boolean,
    header: @Composable () -> Unit,
    content: @Composable () -> Unit,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
) {
    // The whole card, header included, takes both the click and the long click.
    Card(Modifier.fillMaxWidth().padding(4.dp).combinedClickable(onClick = onClick, onLongClick = onLongClick)) {
        Column {
            header()
            // Content appears only when both flags hold; an expanded card that is not expandable
            // shows its header alone.
            if (expandable && expanded) content()
        }
    }
}

/** A search field with a button that closes it. */
@Composable
fun SearchTextField(iconSize: Dp, value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, onSearchClosed: () -> Unit) {
    // The text field takes weight 1, so it fills the width that the close button leaves free.
    Row(verticalAlignment = Alignment.CenterVertically) {
        TextField(value = value, onValueChange = onValueChange, modifier = Modifier.weight(1f))
        IconButton(onClick = onSearchClosed) { Icon(Icons.Filled.Close, null, Modifier.size(iconSize)) }
    }
}
