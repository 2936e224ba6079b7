/*
 * Refreshes the tabs' links every three seconds until the calling coroutine is cancelled.
 */
package com.obleria.npf

import kotlinx.coroutines.delay

suspend fun refreshLinksLoop(tabs: Tabs) { while (true) { tabs.refreshLinks(); delay(3000) } }
