/*
 * What is in use outside the browser: the launches handed to other apps and the open desks. While
 * any are, a notification names them; the launches are polled every Launches.POLL_MS through the
 * core's forwards, and dropped once their forward is gone or idle. The notification permission is
 * asked once.
 */
package com.obleria.npf

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

/**
 * The whole object keeps its state in plain fields with no locking, and the polling it schedules
 * runs on the main looper through the main Handler.
 */
object InUse {
    private const val CHANNEL = "inuse"
    /**
     * Every show posts under this one id, so each call replaces the previous notification and
     * cancel(ID) removes it.
     */
    private const val ID = 1
    private val main = Handler(Looper.getMainLooper())

    /** The launches still in use, newest last. */
    var launches = emptyList<Launches.Entry>()
        private set
    /**
     * Guards against a second poll loop. Only changed sets it, and only a poll that finds no
     * launches left clears it.
     */
    private var polling = false
    /**
     * Holds for the life of the process only; the lasting refusal is the notifyNever preference.
     */
    private var asked = false

    /**
     * The launch is recorded only after startActivity succeeds. When no app takes the address, a
     * notice names the scheme and neither the list nor the notification changes.
     */
    fun launch(tabs: Tabs, launch: Launches.Launch) {
        try {
            tabs.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(launch.uri))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: ActivityNotFoundException) {
            tabs.flash(tabs.str(R.string.launch_no_app, launch.scheme))
            return
        }
        // Launches.add receives the current wall-clock time along with the launch.
        launches = Launches.add(launches, launch, System.currentTimeMillis())
        changed(tabs)
    }

    /**
     * Desks opening or closing take the same path, so the notification is refreshed. A poll starts
     * only if launches are present.
     */
    fun desksChanged(tabs: Tabs) = changed(tabs)

    private fun changed(tabs: Tabs) {
        show(tabs)
        // Only launches start polling; desks alone never schedule a poll. For example, the first
        // launch sets polling and schedules one poll after POLL_MS. A second launch before that
        // poll only refreshes the notification.
        if (!polling && launches.isNotEmpty()) { polling = true; main.postDelayed({ poll(tabs) }, Launches.POLL_MS) }
    }

    private fun poll(tabs: Tabs) {
        // The callback schedules the next poll itself, so at most one poll is pending at a time.
        // When the list empties, polling is cleared, and the next launch starts a fresh loop.
        tabs.core.forwards(tabs.names) { fwds ->
            launches = Launches.poll(launches, fwds, System.currentTimeMillis())
            show(tabs)
            if (launches.isNotEmpty()) main.postDelayed({ poll(tabs) }, Launches.POLL_MS) else polling = false
        }
    }

    private fun show(tabs: Tabs) {
        val ctx = tabs.context.applicationContext
        val nm = NotificationManagerCompat.from(ctx)
        // Desks come first. Each uses its reported name, or, until it reports one, its action
        // title and peer. Launches follow, newest last.
        val names = tabs.desks.map { it.name.ifEmpty { tabs.str(it.title) + " · " + it.peer } } +
            launches.map { it.launch.name }
        // Cancelling happens before the permission check, so an empty list never leads to a
        // prompt.
        if (names.isEmpty()) { nm.cancel(ID); return }
        // On API 33 and later nothing is posted without POST_NOTIFICATIONS. ask may offer to turn
        // it on, and its callback calls show again.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) { ask(tabs); return }
        // Notification channels exist only from API 26. Creating a channel with an existing id
        // updates the channel instead of adding another.
        if (Build.VERSION.SDK_INT >= 26) {
            ctx.getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL, tabs.str(R.string.inuse_channel), NotificationManager.IMPORTANCE_LOW))
        }
        // With three names the title is inuse_title_more with the first name and 2; with one name
        // it is inuse_title with that name.
        val title = if (names.size == 1) tabs.str(R.string.inuse_title, names[0])
            else tabs.str(R.string.inuse_title_more, names[0], names.size - 1)
        // Only launches carry devices, and blank ones are skipped. When only desks are open, the
        // text falls back to inuse_idle.
        val devices = launches.map { it.launch.device }.filter { it.isNotEmpty() }.distinct()
        // Tapping opens the app's launcher activity. If the package has none, the notification has
        // no tap action.
        val open = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)?.let {
            PendingIntent.getActivity(ctx, 0, it, PendingIntent.FLAG_IMMUTABLE)
        }
        nm.notify(ID, NotificationCompat.Builder(ctx, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(devices.joinToString(", ").ifEmpty { tabs.str(R.string.inuse_idle) })
            .setContentIntent(open)
            .setOngoing(true)
            .build())
    }

    /** Asks once per process, and never again after "never". */
    private fun ask(tabs: Tabs) {
        if (asked || tabs.prefs.getBoolean("notifyNever", false)) return
        asked = true
        tabs.choose(tabs.str(R.string.notify_off_title), tabs.str(R.string.notify_off_text),
            tabs.str(R.string.notify_on), tabs.str(R.string.notify_skip), tabs.str(R.string.notify_never)) { c ->
            when (c) {
                // show runs again whatever the answer. If permission is still missing, show
                // reaches ask, which returns at once because asked is already true. A null
                // permissionAsker does nothing.
                Tabs.Choice.YES -> tabs.permissionAsker?.invoke(arrayOf(Manifest.permission.POST_NOTIFICATIONS)) { show(tabs) }
                // The third button is stored for good, so later processes never ask again.
                Tabs.Choice.OTHER -> tabs.prefs.edit().putBoolean("notifyNever", true).apply()
                else -> {}
            }
        }
    }
}
