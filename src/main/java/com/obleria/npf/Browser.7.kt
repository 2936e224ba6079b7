/*
 * Draws an empty-state screen: a tinted icon badge, a title, an explanatory line and a button,
 * stacked and centered in a scrollable column. All text is looked up through the given Tabs
 * object, and the button's click calls its hide method.
 */
package com.obleria.npf

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun NoWindows(tabs: Tabs) {
    val colorScheme = MaterialTheme.colorScheme
    // verticalScroll keeps the content reachable when the screen is shorter than the 60dp top
    // padding plus the stacked items.
    Column(
        Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = 20.dp, top = 60.dp, end = 20.dp),
        Arrangement.Top,
        Alignment.CenterHorizontally
    ) {
        // copy(.1f) sets the primary color's alpha to 10%, giving a faint 56dp rounded square
        // behind the 26dp icon.
        Box(
            Modifier
                .size(56.dp)
                .background(colorScheme.primary.copy(.1f), RoundedCornerShape(16.dp)),
            contentAlignment = Alignment.Center
        ) {
            PagesIcon(Modifier.size(26.dp), colorScheme.primary)
        }
        // Strings are fetched via tabs.str instead of a Compose resource call.
        Text(
            tabs.str(R.string.windows_none),
            modifier = Modifier.padding(top = 12.dp),
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold
        )
        Text(
            tabs.str(R.string.windows_none_text),
            modifier = Modifier.padding(top = 4.dp),
            color = colorScheme.onSurfaceVariant,
            fontSize = 12.sp,
            textAlign = TextAlign.Center,
            lineHeight = 18.sp,
        )
        // remember(tabs) keeps one click lambda across recompositions and only builds a new one
        // when a different tabs instance is passed.
        OutlinedButton(
            remember(tabs) { { tabs.hide() } },
            modifier = Modifier.padding(top = 16.dp),
            shape = RoundedCornerShape(10.dp)
        ) {
            Text(
                tabs.str(R.string.to_home),
                fontSize = 14.sp,
            )
        }
    }
}
