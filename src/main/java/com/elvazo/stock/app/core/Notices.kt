/*
 * Creates the app's three notification channels and posts, replaces or cancels notifications that
 * open MainActivity with a link extra. The link's hashCode is used both as the notification id and
 * as the PendingIntent request code. Posting again for the same link therefore replaces the
 * earlier notification and its intent, and clear with that link finds it by the same number. show
 * silently does nothing when allowed is false, and it posts to whichever channel id it is given,
 * so createChannels must already have run.
 */
package com.elvazo.stock.app.core

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.elvazo.stock.app.MainActivity
import com.elvazo.stock.app.R

// Notifications: three channels, and one notification per link.
object Notices {
    /**
     * The system keeps channel settings under these ids, so changing one creates a new channel
     * instead of renaming the old one.
     */
    const val STOCK = "stock"
    const val ISSUES = "issues"
    const val SYNC = "sync"

    // Extra carrying the notification's link to MainActivity.
    const val EXTRA_LINK = "link"

    /**
     * Calling this again with existing ids updates names and descriptions, but the user's chosen
     * importance is kept.
     */
    fun createChannels(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannels(
            listOf(
                NotificationChannel(STOCK, "Deliveries and requests", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "Stock on its way to your location, and requests from shops"
                },
                NotificationChannel(ISSUES, "Issues to resolve", NotificationManager.IMPORTANCE_HIGH).apply {
                    description = "New discrepancies and damaged, expired or untracked stock"
                },
                NotificationChannel(SYNC, "Changes not saved", NotificationManager.IMPORTANCE_DEFAULT).apply {
                    description = "Changes from this phone that the server didn't accept"
                },
            ),
        )
    }

    /**
     * True when notifications are enabled for the app and, on Android 13 and later,
     * POST_NOTIFICATIONS is granted; earlier versions skip the permission check.
     */
    fun allowed(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled() &&
            (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                ContextCompat.checkSelfPermission(
                    context, Manifest.permission.POST_NOTIFICATIONS,
                ) == PackageManager.PERMISSION_GRANTED)

    // Keyed by its link so the same item updates in place instead of stacking once per change.
    fun show(context: Context, title: String, body: String, link: String, channel: String) {
        if (!allowed(context)) return
        // FLAG_UPDATE_CURRENT refreshes the extras of an existing PendingIntent with the same
        // request code, so the link stays current. SINGLE_TOP with CLEAR_TOP hands the intent to
        // an existing MainActivity instead of stacking a new one.
        val open = PendingIntent.getActivity(
            context, link.hashCode(),
            Intent(context, MainActivity::class.java)
                .putExtra(EXTRA_LINK, link)
                .addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP,
                ),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // BigTextStyle shows the whole body when expanded, and auto-cancel removes the notice once
        // it is tapped.
        val notice = NotificationCompat.Builder(context, channel)
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(0xFF2D6A2E.toInt()) // accent colour of the small icon
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(open)
            .build()
        // Same id as the request code, so clear(context, link) cancels exactly this notice.
        NotificationManagerCompat.from(context).notify(link.hashCode(), notice)
    }

    // Cancels every notification.
    fun clear(context: Context) {
        // Cancels only this app's notifications.
        NotificationManagerCompat.from(context).cancelAll()
    }

    // Cancels the notification for one link.
    fun clear(context: Context, link: String) {
        NotificationManagerCompat.from(context).cancel(link.hashCode())
    }
}
