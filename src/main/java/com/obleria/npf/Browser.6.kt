/*
 * Draws one clickable card for a browser window: a fixed-ratio preview box above three text lines.
 * Inside the box the layers are stacked in declaration order: the snapshot or a placeholder icon,
 * an optional dimming overlay with a message, the type badge, and the close button. A tap anywhere
 * on the card calls open, but a tap on the close target calls close instead. Only the marked ring
 * takes its color from the theme, and the name, device and state lines are each held to a single
 * line.
 */
package com.obleria.npf

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// One browser window card: its snapshot or placeholder, a type badge, a close button,
// and the name, device and state lines below.
@Composable
private fun WindowCard(
  tabs: Tabs, name: String, device: String, kind: String, desk: Boolean,
  snapshot: ImageBitmap?, marked: Boolean, state: Windows.State, words: String, dim: String?,
  open: () -> Unit, close: () -> Unit,
) {
  // Only the ring uses a theme color; the scrim, badge and close-circle colors are fixed values,
  // so they look the same in every color scheme.
  val scheme = MaterialTheme.colorScheme
  val shape = RoundedCornerShape(12.dp)
  val scrim = androidx.compose.ui.graphics.Color(0xB8F8FAFC)
  val badge = androidx.compose.ui.graphics.Color(0xFF334155)
  val ring = scheme.primary
  // The label is resolved here, outside the semantics block, and is the close button's only
  // accessible name.
  val closeLabel = tabs.str(R.string.close_page)
  // The close button's own clickable handles taps inside its 40dp area, so those taps call close
  // and do not also reach this open handler.
  Column(
    modifier = Modifier.fillMaxWidth().clickable(onClick = open),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    // The ring is drawn before shadow and clip, so the clip does not cut it off, while everything
    // after the clip is trimmed to the rounded shape. An aspect ratio of 0.8 makes the box taller
    // than wide, so a 160dp-wide card is 200dp tall.
    Box(
      modifier = Modifier
        .fillMaxWidth()
        .aspectRatio(0.8f)
        // The "marked" ring: a stroke in the theme's primary just outside the card.
        .then(
          if (marked) Modifier.drawBehind {
            // The ring rectangle grows by 3dp on every side, so its size is the card size plus
            // 6dp. Its 15dp corner radius is the card's 12dp plus that 3dp, which keeps the
            // corners parallel. The 2dp stroke is centered on that path, so it covers 2dp to 4dp
            // outside the card.
            val off = 3.dp.toPx()
            drawRoundRect(
              color = ring, topLeft = Offset(-off, -off),
              size = Size(size.width + off * 2, size.height + off * 2),
              cornerRadius = CornerRadius(15.dp.toPx()),
              style = Stroke(width = 2.dp.toPx())
            )
          } else Modifier
        )
        .shadow(2.dp, shape)
        .clip(shape)
        .background(if (desk) androidx.compose.ui.graphics.Color(0xFF0F172A) else androidx.compose.ui.graphics.Color.White)
        .border(1.dp, scheme.surfaceVariant, shape),
      contentAlignment = Alignment.TopStart,
    ) {
      // Both snapshot branches are tested before the placeholder branches, so any snapshot
      // replaces the icon, and desk only chooses between fitting and filling.
      when {
        // Desktop snapshots are fitted whole; the dark background shows around them.
        snapshot != null && desk -> Image(
          bitmap = snapshot, contentDescription = null,
          modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Fit,
        )
        // Other snapshots fill the width, anchored at the top; what falls outside the card is cut off.
        snapshot != null -> Image(
          bitmap = snapshot, contentDescription = null,
          modifier = Modifier.fillMaxSize(),
          contentScale = ContentScale.FillWidth, alignment = Alignment.TopCenter,
        )
        // With no snapshot, a 44dp screen icon is centered for desktop windows and a 40dp globe
        // for all others.
        desk -> Screen(Modifier.align(Alignment.Center).size(44.dp),
          androidx.compose.ui.graphics.Color(0xFF64748B))
        else -> Globe(Modifier.align(Alignment.Center).size(40.dp),
          androidx.compose.ui.graphics.Color(0xFFB0B8C4))
      }
      // Optional overlay with a centered message over the preview.
      if (dim != null) Box(
        modifier = Modifier.matchParentSize().background(scrim).padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
      ) {
        // The overlay is declared before the badge and close button, so both are drawn above the
        // scrim, and closing still works while a message is shown.
        Text(
          text = dim, color = badge,
          fontSize = 12.sp, textAlign = TextAlign.Center, lineHeight = 18.sp,
        )
      }
      // The type badge.
      Row(
        modifier = Modifier
          .align(Alignment.TopStart)
          .padding(6.dp)
          .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.92f), RoundedCornerShape(7.dp))
          .padding(horizontal = 7.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(4.dp),
      ) {
        // The badge icon follows the same desk choice as the placeholder, drawn small in the badge
        // color next to the kind text.
        if (desk) Screen(Modifier.size(12.dp), badge) else Globe(Modifier.size(11.dp), badge)
        Text(text = kind, fontSize = 11.sp, lineHeight = 14.sp, maxLines = 1, color = badge)
      }
      // Close: a dark circle with a white X and no ripple.
      // Its 40dp touch target is larger than the 28dp circle it shows.
      val interactions = remember { MutableInteractionSource() }
      // The 28dp circle is centered in this 40dp box, so it sits (40 − 28) / 2 = 6dp from the top
      // and right edges, the same inset as the badge on the left.
      Box(
        modifier = Modifier
          .align(Alignment.TopEnd)
          .size(40.dp)
          .clickable(interactionSource = interactions, indication = null, onClick = close)
          .semantics { contentDescription = closeLabel; role = Role.Button },
        contentAlignment = Alignment.Center,
      ) {
        Box(
          modifier = Modifier.size(28.dp)
            .background(androidx.compose.ui.graphics.Color(0x990F172A), CircleShape),
          contentAlignment = Alignment.Center,
        ) {
          // The icon has no description of its own because the enclosing box already exposes the
          // close label and the button role.
          Icon(Icons.Default.Close, contentDescription = null, Modifier.size(16.dp),
            tint = androidx.compose.ui.graphics.Color.White)
        }
      }
    }
    Text(
      name, Modifier.padding(top = 8.dp), fontSize = 14.sp,
      fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 1,
    )
    Text(
      // A blank stands in for a missing value so every card keeps the same height.
      text = device.ifEmpty { " " }, color = scheme.onSurfaceVariant,
      fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1,
    )
    // When words is empty, a blank line is shown and state is passed as null, so an empty state
    // line keeps its height without showing a state.
    StateLine(words.ifEmpty { " " }, state.takeIf { words.isNotEmpty() }, 12.sp,
      7.dp, Modifier.padding(top = 2.dp))
  }
}
