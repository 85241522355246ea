/*
 * Checks that BootReceiver starts MainActivity on BOOT_COMPLETED only after startOnBoot is set to
 * true, and that LOCKED_BOOT_COMPLETED starts nothing even then.
 */
package online.lanvonor.player

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BootReceiverTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Broadcasts the action, runs the main looper so the receiver executes, and returns the
     * activity it started, or null.
     */
    private fun deliver(action: String): Intent? {
        app.sendBroadcast(Intent(action))
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedActivity
    }

    @Test fun bootStartsThePlayerOnlyWhenStartOnBootIsOn() {
        // With no preference stored, and then with it false, nothing is started.
        assertNull(deliver(Intent.ACTION_BOOT_COMPLETED))
        val preferences = app.getSharedPreferences("player", Context.MODE_PRIVATE)
        preferences.edit().putBoolean("startOnBoot", false).commit()
        assertNull(deliver(Intent.ACTION_BOOT_COMPLETED))
        preferences.edit().putBoolean("startOnBoot", true).commit()
        // Delivered straight to a receiver instance rather than broadcast; with startOnBoot true
        // it still starts nothing.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(shadowOf(app).nextStartedActivity)
        assertEquals(MainActivity::class.java.name, deliver(Intent.ACTION_BOOT_COMPLETED)!!.component!!.className)
    }
}
