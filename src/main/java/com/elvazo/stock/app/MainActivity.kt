/*
 * Hosts the Compose UI and connects the activity-scoped Store to Android system screens. A
 * collector that runs only while the activity is started turns each UiEvent into a launch of a
 * pre-registered activity-result launcher or an intent. Each launcher's result goes back through a
 * Store method such as photoTaken, photoPicked, filePicked or notificationsAnswered. Saving takes
 * two steps: the SaveFile event is parked in the Store before the create-document dialog opens,
 * and writeSaved consumes it when the result arrives. Lifecycle callbacks set the container's
 * foreground flag between onStart and onStop, run the Store's day and update checks, and may start
 * the daily identity prompt on resume.
 */
package com.elvazo.stock.app

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.OpenableColumns
import android.provider.Settings
import androidx.activity.SystemBarStyle
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.elvazo.stock.app.core.Notices
import com.elvazo.stock.app.ui.AppRoot
import com.elvazo.stock.app.ui.Store
import com.elvazo.stock.app.ui.UiEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Thin host. The activity only owns the Android surfaces (camera, photo picker,
 * document picker, notification prompt) because their APIs demand an Activity, and
 * it turns the plain UiEvents into those calls.
 */
class MainActivity : FragmentActivity() {

    /**
     * The Store is a ViewModel, so it outlives configuration changes, while the launchers below
     * are registered again on every new activity instance.
     */
    private val store: Store by viewModels()

    /**
     * This is backed by the Store rather than a field, so a save survives activity recreation
     * while the dialog is open.
     */
    private var pendingSave: UiEvent.SaveFile?
        get() = store.pendingSave
        set(v) { store.pendingSave = v }

    /**
     * Launchers must be registered during construction, before the activity is started. This
     * callback only gets a flag for whether a picture was written to the uri passed to launch.
     */
    private val takePicture =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
            store.photoTaken(taken)
        }

    /**
     * The uri is null when the user leaves the picker without choosing, and that null is passed to
     * the Store as is.
     */
    private val pickImage =
        registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri ->
            store.photoPicked(uri)
        }

    /**
     * A cancelled pick returns null and is dropped silently, with no toast.
     */
    private val openFile =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) readPicked(uri)
        }

    /**
     * The three create launchers differ only in the MIME type the save dialog offers, and all of
     * them finish in writeSaved.
     */
    private val createCsv =
        registerForActivityResult(ActivityResultContracts.CreateDocument("text/csv")) { uri ->
            writeSaved(uri)
        }
    private val createPdf =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
            writeSaved(uri)
        }
    private val createFile =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
            writeSaved(uri)
        }

    /**
     * This is only launched on API 33 and above, where posting notifications needs a runtime
     * permission.
     */
    private val askNotifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            store.notificationsAnswered(granted)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Edge-to-edge with a transparent status bar and a white navigation bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.light(Color.TRANSPARENT, Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.light(Color.WHITE, Color.WHITE),
        )
        super.onCreate(savedInstanceState)

        // System back walks back through the store first. Only when there is
        // nowhere left to go does it leave the app.
        onBackPressedDispatcher.addCallback(this) {
            if (!store.back()) {
                // The callback disables itself before re-dispatching so the next handler, normally
                // the default finish, runs instead of this one again. It is re-enabled afterwards
                // in case the activity stays.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
                isEnabled = true
            }
        }

        lifecycleScope.launch {
            // Collection is cancelled on stop and restarted on start, so no system screen is
            // launched while the activity is in the background.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                store.events.collect { event ->
                    when (event) {
                        is UiEvent.Camera -> try {
                            // launch throws when no app can handle the request. Any Throwable here
                            // becomes a toast instead of a crash.
                            takePicture.launch(event.capture.uri)
                        } catch (_: Throwable) {
                            store.toast("No camera app found on this phone")
                        }
                        UiEvent.Gallery -> try {
                            pickImage.launch(
                                PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                            )
                        } catch (_: Throwable) {
                            store.toast("No gallery app found on this phone")
                        }
                        is UiEvent.PickFile -> openFile.launch(SALES_TYPES)
                        is UiEvent.SaveFile -> {
                            // The bytes wait in the store while the system save dialog is open, so a
                            // recreated activity still writes them. If this is null when a result
                            // comes back, that result is ignored.
                            pendingSave = event
                            // Any MIME type other than CSV or PDF goes to the generic launcher.
                            // The event name becomes the suggested file title.
                            when (event.mime) {
                                "text/csv" -> createCsv.launch(event.name)
                                "application/pdf" -> createPdf.launch(event.name)
                                else -> createFile.launch(event.name)
                            }
                        }
                        // Below API 33 this event does nothing, and notificationsAnswered is never
                        // called.
                        UiEvent.AskNotifications ->
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                askNotifications.launch(Manifest.permission.POST_NOTIFICATIONS)
                            }
                        UiEvent.NotificationSettings -> startActivity(
                            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                        )
                        UiEvent.ConfirmIdentity -> confirmIdentity()
                        is UiEvent.OpenUrl -> try {
                            // A malformed url or a missing handler ends up in the same catch and
                            // shows a toast.
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(event.url)))
                        } catch (_: Throwable) {
                            store.toast("No browser found on this phone")
                        }
                    }
                }
            }
        }

        setContent { AppRoot(store) }

        // A link tap that cold-started the app arrives on the launch intent.
        // A warm tap arrives later via onNewIntent, below.
        if (savedInstanceState == null) {
            // The null check on savedInstanceState stops a recreated activity, for example after
            // rotation, from opening the same link again.
            intent?.getStringExtra(Notices.EXTRA_LINK)?.let { store.openLink(it) }
        }
    }

    // A link tap delivered to the already running activity arrives here.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent means later reads of intent see this tap, not the launch
        // intent.
        setIntent(intent)
        intent.getStringExtra(Notices.EXTRA_LINK)?.let { store.openLink(it) }
    }

    override fun onStart() {
        super.onStart()
        (application as ElvazoApplication).container.foreground = true
        store.checkDay()
        store.checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        // The store decides whether the once-a-day identity check is due now.
        if (store.promptDayCheckOnce()) confirmIdentity()
    }

    /**
     * The once-a-day device confirmation.
     *
     * Falls back to the phone's own PIN/pattern.
     */
    private fun confirmIdentity() {
        // Only success is reported. Errors and cancellations are ignored, so the Store's state
        // stays unconfirmed. Allowing DEVICE_CREDENTIAL is why the builder sets no negative
        // button.
        BiometricPrompt(
            this,
            ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    store.confirmedToday()
                }
            },
        ).authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle("Confirm it's you")
                .setSubtitle("Elvazo Stock asks once a day")
                .setAllowedAuthenticators(
                    BiometricManager.Authenticators.BIOMETRIC_WEAK or
                        BiometricManager.Authenticators.DEVICE_CREDENTIAL,
                )
                .build(),
        )
    }

    override fun onStop() {
        (application as ElvazoApplication).container.foreground = false
        // The foreground flag is cleared before super.onStop, mirroring onStart, which sets it
        // after super.onStart.
        super.onStop()
    }

    /** Read a picked sales file into memory, then hand it to the store. */
    private fun readPicked(uri: Uri) {
        lifecycleScope.launch {
            val picked = withContext(Dispatchers.IO) {
                runCatching {
                    // The name comes from the DISPLAY_NAME column, falls back to the uri's last
                    // path segment, and finally to "sales file".
                    val name = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
                        ?.use { if (it.moveToFirst()) it.getString(0) else null }
                        ?: uri.lastPathSegment
                        ?: "sales file"
                    // A null stream raises an error, so that case and any query or read exception
                    // all end up as null after getOrNull. The whole file is read into memory at
                    // once.
                    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                        ?: error("empty")
                    name to bytes
                }.getOrNull()
            }
            // This runs back on the main dispatcher of lifecycleScope, so the Store is called off
            // the IO thread.
            if (picked == null) store.toast("That file couldn't be opened")
            else store.filePicked(picked.first, picked.second)
        }
    }

    private fun writeSaved(uri: Uri?) {
        // pendingSave is cleared before the uri is checked, so a cancelled dialog also throws the
        // bytes away. A result that arrives with nothing parked returns here.
        val file = pendingSave ?: return
        pendingSave = null
        if (uri == null) return
        lifecycleScope.launch {
            val ok = withContext(Dispatchers.IO) {
                runCatching {
                    // use gives Unit once the stream opens, so the comparison is true. A null
                    // stream gives false, and any thrown exception becomes false through
                    // getOrDefault.
                    contentResolver.openOutputStream(uri)?.use { it.write(file.bytes) } != null
                }.getOrDefault(false)
            }
            // Both outcomes tell the user the suggested name, not the name finally chosen in the
            // dialog.
            store.toast(if (ok) "Saved ${file.name}" else "Couldn't save ${file.name}")
        }
    }

    private companion object {
        // The MIME types the system file picker will show for a sales upload.
        val SALES_TYPES = arrayOf(
            "application/pdf",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-excel",
            "text/csv",
            "text/comma-separated-values",
            "text/plain",
            "application/octet-stream",
        )
    }
}
