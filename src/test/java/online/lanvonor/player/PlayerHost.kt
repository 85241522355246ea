/*
 * Copies an optional saved data folder into the app and writes the given preferences. It then
 * starts either the activity a boot broadcast launched or MainActivity directly, and advances the
 * main looper in 100 ms steps alongside real time. Finally it draws the window to
 * target/screen.png, prints the visible texts, waits for pending preference writes and copies the
 * data folder back out.
 */
package online.lanvonor.player

import android.app.Activity
import android.app.QueuedWork
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The Android host for a start by hand (stubs/run): not a test, and outside surefire's default
 * includes. Properties: serverUrl, startOnBoot, boot (deliver BOOT_COMPLETED instead of launching),
 * seconds (device time to run), state (a folder holding the app's data between runs).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PlayerHost {
    @Test fun run() {
        val app = RuntimeEnvironment.getApplication()
        val state = System.getProperty("state")?.let(::File)
        // Only an existing folder is copied in; otherwise the app starts with empty data.
        if (state != null && state.isDirectory) state.copyRecursively(app.dataDir, overwrite = true)
        val preferences = app.getSharedPreferences("player", Context.MODE_PRIVATE).edit()
        System.getProperty("serverUrl")?.let { preferences.putString("serverUrl", it) }
        System.getProperty("startOnBoot")?.let { preferences.putBoolean("startOnBoot", it.toBoolean()) }
        // commit() writes synchronously, so MainActivity reads these values in onCreate.
        preferences.commit()
        // toBoolean() on a missing property gives false, so the default is a direct launch.
        val intent = if (System.getProperty("boot").toBoolean()) {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            // Null when the receiver started nothing, which leads to the "Nothing was started."
            // branch.
            shadowOf(app).nextStartedActivity
        } else Intent(app, MainActivity::class.java)
        if (intent == null) println("Nothing was started.")
        else {
            @Suppress("UNCHECKED_CAST")
            val activity = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
            // Each step sleeps 100 ms of real time so the worker and image threads progress while
            // the looper advances 100 ms; the default of 20 seconds gives 200 steps.
            repeat((System.getProperty("seconds") ?: "20").toInt() * 10) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
            val screen = activity.window.decorView
            // The window size comes from the @Config qualifiers.
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File("target").mkdirs(); File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            shown(screen).forEach(::println)
            println("Screen saved to target/screen.png")
        }
        // MainActivity saves a new token with apply(), so queued writes are flushed before the
        // data folder is copied out.
        QueuedWork.waitToFinish()
        // The saved folder is replaced by a full copy of the app's data.
        if (state != null) { state.deleteRecursively(); app.dataDir.copyRecursively(state) }
    }

    /**
     * PlayerJobsTest reuses shown(). A TextView with blank text falls back to its content
     * description, and a hidden view drops its whole subtree.
     */
    companion object {
        /** The texts and content descriptions of the visible views, in drawing order. */
        fun shown(view: View): List<String> = if (view.visibility != View.VISIBLE) emptyList() else
            listOfNotNull(if (view is TextView && view.text.isNotBlank()) "text: ${view.text}" else view.contentDescription?.let { "shows: $it" }) +
                if (view is ViewGroup) (0 until view.childCount).flatMap { shown(view.getChildAt(it)) } else emptyList()
    }
}
