// The app's start on this machine. Robolectric plays Android; this class plays the rest of the
// host and the operator: it launches the manifest's launcher activity, then runs the steps given
// in -Dsteps, separated by ';':
//   ip=, port=, folder=VALUE   type into that field        tap=ID        tap the button with that id
//   put=FILE     copy FILE into the watched folder         download=FILE copy FILE into Downloads
//   dialog=positive|negative   answer the dialog           wait=N        let N seconds pass
//   reopen       leave the screen and open the app again
// After each step it prints the IP, port and folder fields, the status line, the "Last activity"
// line, the latest notification, a showing dialog and a system screen the app opened.
//   mvn -q test -Dtest=AppHost -Dsteps="ip=127.0.0.1; port=9100; tap=testButton"
package host

import android.app.Activity
import android.app.AppOpsManager
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.DialogInterface
import android.os.Environment
import android.os.FileObserver
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.pelrivel.autoprinter.Prefs
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class AppHost {
    private val app = RuntimeEnvironment.getApplication()
    private var service: ServiceController<out Service>? = null

    @Test
    fun run() {
        // A device has a primary external storage, which Environment.isExternalStorageManager reads.
        ShadowEnvironment.addExternalDir("emulated")
        // A newly installed app has not been granted "All files access".
        app.getSystemService(AppOpsManager::class.java)!!.setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
            app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_DEFAULT)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        var screen = Robolectric.buildActivity(launcher, launch).setup()
        report("start", screen.get())
        for (step in System.getProperty("steps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            val (key, value) = step.split('=', limit = 2).map { it.trim() } + ""
            val activity = screen.get()
            when (key) {
                "ip", "port", "folder" -> activity.findViewById<TextView>(id(key + "Input"))!!.text = value
                "tap" -> activity.findViewById<android.view.View>(id(value))!!.performClick()
                "put" -> {
                    val file = File(value).copyTo(File(Prefs.getFolder(app), File(value).name), true)
                    // Robolectric's FileObserver never raises CLOSE_WRITE; Android would, here.
                    val observer = service?.get()?.let { s ->
                        s.javaClass.getDeclaredField("observer").apply { isAccessible = true }.get(s) as FileObserver?
                    }
                    observer?.onEvent(FileObserver.CLOSE_WRITE, file.name)
                }
                "download" -> File(value).copyTo(File(downloads(), File(value).name), true)
                "dialog" -> (ShadowDialog.getLatestDialog() as AlertDialog).getButton(
                    if (value == "positive") DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE
                ).performClick()
                "reopen" -> screen = screen.pause().stop().destroy().let { Robolectric.buildActivity(launcher, launch).setup() }
                "wait" -> pass(Duration.ofMillis((value.toDouble() * 1000).toLong()))
                else -> throw IllegalArgumentException("unknown step: $step")
            }
            pass(Duration.ofMillis(500))
            report(step, screen.get())
        }
    }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    private fun downloads() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        .apply { mkdirs() }

    /** Lets time pass: background threads run, the main looper runs its work as it falls due. */
    private fun pass(time: Duration) {
        val end = System.nanoTime() + time.toNanos()
        while (System.nanoTime() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            // Android creates a service the app starts and destroys one the app stops.
            shadowOf(app).nextStartedService?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                if (service == null) service = Robolectric.buildService(
                    Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1)
            }
            if (shadowOf(app).nextStoppedService != null) {
                service?.destroy()
                service = null
            }
        }
    }

    private fun report(step: String, activity: Activity) {
        fun text(name: String) = activity.findViewById<TextView>(id(name))!!.text
        println("> $step")
        println("  [${text("ipInput")}] [${text("portInput")}] [${text("folderInput")}]")
        println("  ${text("statusText").toString().replace("\n", "\n  ")}")
        println("  ${text("activityText")}")
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()?.let {
            println("  notification: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()
        if (dialog != null && dialog.isShowing) {
            val title = dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text
            println("  dialog: $title\n  ${dialog.findViewById<TextView>(android.R.id.message)?.text}")
        }
        shadowOf(app).nextStartedActivity?.let { println("  opened: ${it.action} ${it.data}") }
    }
}
