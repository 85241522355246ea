/*
 * On boot completion, opens MainActivity in a new task, but only when the "startOnBoot" flag in
 * the "player" preferences is true.
 */
package online.lanvonor.player

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        if (!context.getSharedPreferences("player", Context.MODE_PRIVATE).getBoolean("startOnBoot", false)) return
        // Any exception thrown while starting the activity is caught and dropped, so the receiver
        // itself never fails.
        runCatching {
            context.startActivity(Intent(context, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
