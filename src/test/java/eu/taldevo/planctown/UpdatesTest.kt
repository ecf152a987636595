/*
 * Robolectric tests of the update flow as the game drives it: each calls the WWWUpdates plugin's
 * check_updates through the Godot stub, then reads the dialogs, toasts, started intents,
 * preferences and installer sessions that follow. Checks and downloads finish off the main thread,
 * so waitFor idles the main looper and polls for the expected state. device sets what the package
 * manager reports, esito plays installer results into Aggiornamento.Esito, and each ReleaseServer
 * is closed through use because every one binds the same port.
 */
package eu.taldevo.planctown

import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_NEUTRAL
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.Signature
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import releaseserver.ReleaseServer

// Each job starts from the game's call WWWUpdates.check_updates(...) on a launched MainActivity,
// against the release server stand-in in stubs/server.
@RunWith(RobolectricTestRunner::class)
class UpdatesTest {
    private val context = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val installer = context.packageManager.packageInstaller
    /**
     * Exactly 1.5 MiB (1,572,864 bytes), which the offer shows as "1.5 MB".
     */
    private val file = File.createTempFile("planctown", ".apk").apply { writeBytes(ByteArray(1_572_864) { it.toByte() }); deleteOnExit() }
    private val offer = "C’è un aggiornamento di PlancTown"

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T : Any> waitFor(what: String, found: () -> T?): T {
        // Up to 1000 rounds of 10 ms, about ten seconds; the return inside the inline repeat
        // leaves waitFor with the found value.
        repeat(1000) { idle(); found()?.let { return it }; Thread.sleep(10) }
        throw AssertionError("$what did not show; last toast: ${ShadowToast.getTextOfLatestToast()}")
    }

    private fun latest(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()

    /**
     * isShowing is required because the latest dialog may be one already dismissed.
     */
    private fun dialog(title: String) = waitFor(title) { latest()?.takeIf { it.isShowing && shadowOf(it).title == title } }

    private fun toast(text: String) {
        waitFor(text) { ShadowToast.getTextOfLatestToast()?.takeIf { it == text } }
        // Resetting lets a later wait for the same text match only a new toast, as when one
        // message is expected twice.
        ShadowToast.reset()
    }

    private fun check(manual: Boolean) = activity.get().godot.call("WWWUpdates", "check_updates", manual)

    private fun offered(): AlertDialog = check(true).let { dialog(offer) }

    private fun AlertDialog.click(button: Int) = getButton(button).performClick().also { idle() }

    /**
     * The download's ProgressDialog counts as finished once it is no longer showing.
     */
    private fun downloaded() = waitFor("the end of the download") { latest()?.takeIf { it is ProgressDialog && !it.isShowing } }

    /** The device's answers: the installed app's signer, and what Android reads from the download. */
    private fun device(downloadSigners: List<String> = listOf("aa"), canInstall: Boolean = true) {
        val packages = shadowOf(context.packageManager)
        packages.setCanRequestPackageInstalls(canInstall)
        // The installed app is signed by "aa"; the download is reported at
        // cacheDir/aggiornamento/planctown-2.apk, the path these tests expect for release code 2.
        packages.getInternalMutablePackageInfo(context.packageName).signatures = arrayOf(Signature("aa"))
        packages.setPackageArchiveInfo(File(context.cacheDir, "aggiornamento/planctown-2.apk").path, PackageInfo().apply {
            packageName = context.packageName
            longVersionCode = 2
            signatures = downloadSigners.map(::Signature).toTypedArray()
        })
    }

    private fun esito(status: Int, extras: Intent.() -> Unit = {}) {
        context.sendBroadcast(Intent(context, Aggiornamento.Esito::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras))
        idle()
    }

    @Test
    fun manualCheckOffersTheServedRelease() {
        ReleaseServer(file, code = 2, name = "2.0", notes = "Nuovi habitat").use {
            // The message is version and size, then the notes, then a fixed line about saved
            // progress.
            assertEquals("Versione 2.0 · 1.5 MB\n\nNuovi habitat\n\nPartite e progressi restano sul dispositivo.", shadowOf(offered()).message)
        }
    }

    @Test
    fun manualCheckWithoutAnUpdateOnlyShowsAToast() {
        // In order: the installed code 1 is up to date; with no server the check fails; a manifest
        // URL on another host fails the same way; a debuggable build declines to check.
        ReleaseServer(file, code = 1, name = "1.0").use { check(true); toast("PlancTown è aggiornata.") }
        val failed = "Non riesco a controllare gli aggiornamenti. Riprova più tardi."
        check(true)
        toast(failed)
        ReleaseServer(file, code = 2, name = "2.0", url = "https://download.example/app/scarica/planctown").use { check(true); toast(failed) }
        context.applicationInfo.flags = context.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        check(true)
        toast("Gli aggiornamenti sono disponibili nella versione di rilascio.")
    }

    @Test
    fun automaticCheckWaitsSixHoursAndLaterSilencesOnlyThatCode() {
        ReleaseServer(file, code = 2, name = "2.0").use { offered().click(BUTTON_NEGATIVE) }
        // The dialog left after Later; it must stay the latest while the automatic checks below
        // run.
        val later = latest()
        ReleaseServer(file, code = 3, name = "3.0").use {
            // Without a reset of "checked", an automatic check soon after the last one offers
            // nothing, even for a newer code 3.
            check(false)
            Thread.sleep(300)
            idle()
            assertSame(later, latest())
        }
        val preferences = context.getSharedPreferences("planctown_aggiornamento", Context.MODE_PRIVATE)
        // Clearing the timestamp makes the next automatic check due.
        preferences.edit().putLong("checked", 0).commit()
        ReleaseServer(file, code = 2, name = "2.0").use {
            check(false)
            // The check ran, since it stored a new timestamp, yet code 2, dismissed with Later, is
            // not offered again.
            waitFor("the check's end") { preferences.getLong("checked", 0).takeIf { it != 0L } }
            Thread.sleep(300)
            idle()
            assertSame(later, latest())
        }
        preferences.edit().putLong("checked", 0).commit()
        // Code 3 was never dismissed, so a due automatic check offers it.
        ReleaseServer(file, code = 3, name = "3.0").use { check(false); dialog(offer) }
    }

    @Test
    fun fromTheBrowserOpensTheReleaseUrl() {
        ReleaseServer(file, code = 2, name = "2.0").use {
            offered().click(BUTTON_NEUTRAL)
            val opened = shadowOf(activity.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW to UpdateRules.DOWNLOAD, opened.action to opened.dataString)
            // With checkActivities on, starting an activity that nothing resolves fails, and the
            // button falls back to a toast naming the URL.
            shadowOf(context).checkActivities(true)
            offered().click(BUTTON_NEUTRAL)
            toast("Apri https://updates.example/app/scarica/planctown dal browser.")
        }
    }

    @Test
    fun installPermissionOpensTheSettingsAndTheInstallGoesOnOnReturn() {
        device(canInstall = false)
        ReleaseServer(file, code = 2, name = "2.0").use {
            offered().click(BUTTON_POSITIVE)
            dialog("Consenti gli aggiornamenti").click(BUTTON_POSITIVE)
            val settings = shadowOf(activity.get()).nextStartedActivity
            // Without install permission, agreeing opens the unknown-sources settings for this
            // package; on return with permission granted the download goes on to one installer
            // session.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES to "package:eu.taldevo.planctown", settings.action to settings.dataString)
            shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
            activity.pause().resume()
            downloaded()
        }
        assertEquals(1, installer.allSessions.size)
    }

    @Test
    fun aDownloadThatFailsItsChecksIsNotInstalled() {
        fun refused(server: ReleaseServer, message: String, official: Boolean) = server.use {
            offered().click(BUTTON_POSITIVE)
            val error = dialog("Aggiornamento non installato")
            // official is whether the error dialog's positive button is shown; of these cases only
            // the unreadable signature shows it.
            assertEquals(message to official, shadowOf(error).message to error.getButton(BUTTON_POSITIVE).isShown)
        }
        device()
        // A published sha256 that differs from the served file's is refused.
        refused(ReleaseServer(file, code = 2, name = "2.0", sha256 = "0".repeat(64)), "Il file non corrisponde alla versione pubblicata. Installazione interrotta.", false)
        // A download signed by another key than the installed app is refused; an empty signer list
        // stands for a signature Android could not read.
        device(downloadSigners = listOf("bb"))
        refused(ReleaseServer(file, code = 2, name = "2.0"), "La firma del file è diversa da questa app. Installazione interrotta.", false)
        device(downloadSigners = emptyList())
        refused(ReleaseServer(file, code = 2, name = "2.0"), "Android non riesce a leggere la firma del file. Installazione interrotta.", true)
        assertEquals(0, installer.allSessions.size)
    }

    @Test
    fun aVerifiedDownloadIsCommittedToThePackageInstaller() {
        device()
        ReleaseServer(file, code = 2, name = "2.0").use { offered().click(BUTTON_POSITIVE); downloaded() }
        val session = installer.allSessions.single()
        assertEquals(context.packageName, session.appPackageName)
        // Making the session fail yields the toast that points to Settings or the browser.
        shadowOf(installer).setSessionFails(session.sessionId)
        toast("Android non ha installato l’aggiornamento. In Impostazioni puoi riprovare o scegliere il download dal browser.")
    }

    @Test
    fun esitoConfirmsOrFallsBackToTheBrowser() {
        val confirmation = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action starts the confirmation intent carried in EXTRA_INTENT.
        esito(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirmation) }
        assertEquals(confirmation.action, shadowOf(context).nextStartedActivity.action)
        esito(PackageInstaller.STATUS_FAILURE_BLOCKED)
        toast("Android non ha installato l’aggiornamento. In Impostazioni puoi riprovare o scegliere il download dal browser.")
        device()
        // After the blocked result, accepting the offer opens the release URL in the browser
        // instead of installing.
        ReleaseServer(file, code = 2, name = "2.0").use { offered().click(BUTTON_POSITIVE) }
        assertEquals(UpdateRules.DOWNLOAD, shadowOf(activity.get()).nextStartedActivity.dataString)
    }
}
