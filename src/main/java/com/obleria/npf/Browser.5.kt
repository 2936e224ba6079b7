/*
 * Draws the window grid's top bar, reading the page count and localized strings from a Tabs object
 * and sending the close-all tap back to it.
 */
package com.obleria.npf

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Header of the window grid: a status-bar-padded column with a title row, a page count,
// an optional "close all" button and a divider.
@Composable
private fun windowGridHeader(scheme: ColorScheme, tabs: Tabs) {
    // Status-bar padding keeps the title clear of the system bar when the grid is drawn edge to
    // edge.
    Column(Modifier.statusBarsPadding(), Arrangement.Top, Alignment.Start) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(56.dp)
                .padding(start = 16.dp, end = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tabs.str(R.string.windows), fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            // Weight 1 lets the count take the leftover width, pushing the button to the row's
            // end; with zero pages the text is empty.
            Text(
                if (tabs.count > 0) tabs.str(R.string.n_pages, tabs.count) else "",
                modifier = Modifier.weight(1f),
                color = scheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
            // Remembering the bound reference keyed on tabs keeps onClick stable across
            // recompositions until another Tabs instance arrives; the button appears only when
            // count is above zero.
            if (tabs.count > 0) TextButton(onClick = remember(tabs) { tabs::closeAll }) {
                Text(tabs.str(R.string.close_all), fontSize = 14.sp)
            }
        }
        HorizontalDivider(color = scheme.surfaceVariant)
    }
}
