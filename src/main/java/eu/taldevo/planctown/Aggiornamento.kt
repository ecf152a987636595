/*
 * Checks a release server for a newer build, downloads the package and installs it through
 * PackageInstaller only after the size, SHA-256, package name, version code and signer checks
 * pass. check runs find on a worker thread and shows a dialog. start then either opens the
 * browser, asks for the install permission (kept in pendingPermission until resumePermission
 * runs), or downloads with a progress dialog and hands the checked file to install. The install
 * result arrives later in Esito. One busy flag stops a check and a download from running at once,
 * and one preferences file holds the last check time, a deferred version code and the browser
 * fallback.
 */
package eu.taldevo.planctown

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.app.ProgressDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider
import androidx.core.content.edit

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

// Aggiornamenti firmati e senza service di terzi: PlancTown interroga il server di rilascio,
// verifica la dimensione e l'impronta SHA-256 del pacchetto e lo installa solo
// se è firmato dalla stessa chiave dell'app già presente sul dispositivo.
object Aggiornamento {
    /**
     * Manifest endpoint built on UpdateRules.BASE; find appends a per-minute query parameter to
     * it.
     */
    private const val VERSION = "${UpdateRules.BASE}/app/versione/planctown"
    /**
     * Preferences file shared by check, start and Esito, holding the keys "checked", "deferred"
     * and "browser".
     */
    private const val PREF = "planctown_aggiornamento"
    /**
     * Minimum gap between automatic checks: 6 × 60 × 60 × 1000 = 21,600,000 ms. Manual checks
     * ignore it.
     */
    private const val EVERY = 6L * 60 * 60 * 1000
    /**
     * Set while a background check or download thread runs. compareAndSet lets only one thread
     * start, and each thread clears the flag before it posts its result to the UI thread.
     */
    private val busy = AtomicBoolean(false)
    /**
     * Update waiting for the install permission. The settings button writes it and
     * resumePermission reads and clears it; volatile makes a write visible to any thread that
     * reads it later.
     */
    @Volatile private var pendingPermission: ReleaseUpdate? = null

    /**
     * manual decides whether outcomes with no update show a toast, and whether the six-hour gap
     * and the deferred version apply.
     */
    fun check(activity: Activity, manual: Boolean) {
        // Debuggable builds stop here, and only a manual check tells the user why.
        if (activity.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0) {
            if (manual) toast(activity, "Gli aggiornamenti sono disponibili nella versione di rilascio.")
            return
        }
        // The worker thread gets the application context for find and the preferences, but it
        // still captures the activity for runOnUiThread.
        val context = activity.applicationContext
        val preferences = context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        // Example: with the last check at T, an automatic call at T + 5 h gives 18,000,000 <
        // 21,600,000 and returns. A missing key reads as 0, so the first automatic call goes on.
        if (!manual && System.currentTimeMillis() - preferences.getLong("checked", 0) < EVERY) return
        // A second check while one is running, or while a download holds the flag, returns
        // silently, even when it is manual.
        if (!busy.compareAndSet(false, true)) return
        Thread {
            // Any exception from find, including IO and JSON errors, becomes a failed Result
            // instead of ending the thread.
            val result = runCatching { find(context) }
            // Se non c'è rete non consumiamo l'intera finestra di sei ore.
            result.onSuccess {
                preferences.edit { putLong("checked", System.currentTimeMillis()) }
            }
            // The flag is cleared before the UI callback so that a start triggered from the dialog
            // can take it.
            busy.set(false)
            activity.runOnUiThread {
                // The activity may have closed during the network call, and no dialog or toast is
                // shown on it then.
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                // On failure, an automatic check shows nothing.
                val update = result.getOrElse {
                    if (manual) toast(activity, "Non riesco a controllare gli aggiornamenti. Riprova più tardi.")
                    return@runOnUiThread
                }
                if (update == null) {
                    if (manual) toast(activity, "PlancTown è aggiornata.")
                    return@runOnUiThread
                }
                // An automatic check skips a version the user put off with "Più tardi". A manual
                // check, or any other code, shows the dialog again.
                if (!manual && preferences.getLong("deferred", 0) == update.code) return@runOnUiThread
                // Example: bytes = 15,728,640 gives "15.0 MB". The default locale picks the
                // decimal separator.
                val size = String.format("%.1f MB", update.bytes / 1_048_576.0)
                AlertDialog.Builder(activity)
                    .setTitle("C’è un aggiornamento di PlancTown")
                    .setMessage("Versione ${update.name} · $size\n\n${update.notes}\n\nPartite e progressi restano sul dispositivo.")
                    .setNegativeButton("Più tardi") { _, _ ->
                        preferences.edit { putLong("deferred", update.code) }
                    }
                    .setNeutralButton("Dal browser") { _, _ -> browser(activity, update.url) }
                    .setPositiveButton("Aggiorna") { _, _ -> start(activity, update) }
                    .show()
            }
        }.start()
    }

    /**
     * Reads the JSON manifest and returns a ReleaseUpdate only when it is marked available, passes
     * UpdateRules.validRelease and has a higher version code than the installed app. It returns
     * null otherwise and throws on transport or format errors.
     */
    private fun find(context: Context): ReleaseUpdate? {
        // t is minutes since the epoch, so the request URL changes once a minute.
        val response = connection("$VERSION?t=${System.currentTimeMillis() / 60_000}")
        try {
            // response.url is the URL after any redirects HttpURLConnection followed, so the
            // transport rule applies to where the data actually came from.
            if (response.responseCode != HttpURLConnection.HTTP_OK || !UpdateRules.trustedTransport(response.url.toString())) {
                throw IOException("Versione non disponibile")
            }
            val bytes = ByteArrayOutputStream()
            response.inputStream.use { input ->
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Reading stops once the body would exceed 65,536 bytes, so an oversized reply
                    // is never fully buffered. A body of exactly 65,536 bytes is still accepted.
                    if (bytes.size() + count > 65_536) throw IOException("Manifest troppo grande")
                    bytes.write(buffer, 0, count)
                }
            }
            val release = JSONObject(bytes.toByteArray().toString(Charsets.UTF_8))
            // optBoolean yields false for a missing key, so an absent flag means no update.
            if (!release.optBoolean("disponibile")) return null
            // Missing keys become 0 or empty strings here rather than exceptions, which leaves
            // rejection to validRelease. sha256 is lowercased to match toHex, and a relative url
            // is resolved against BASE while an absolute one is kept.
            val update = ReleaseUpdate(
                code = release.optLong("codice"),
                name = release.optString("nome"),
                sha256 = release.optString("sha256").lowercase(Locale.ROOT),
                url = URI(UpdateRules.BASE).resolve(release.optString("url")).toString(),
                bytes = release.optLong("dimensione"),
                notes = release.optString("note")
            )
            if (!UpdateRules.validRelease(update)) throw IOException("Metadati non validi")
            // An equal or lower code returns null, the same as "not available".
            return update.takeIf { it.code > code(installed(context)) }
        } finally {
            response.disconnect()
        }
    }

    /**
     * Shared by find and download; download raises the read timeout to 60 s afterwards.
     */
    private fun connection(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("User-Agent", "PlancTown-Android")
        }

    // Dopo il rientro dalle Impostazioni riprendiamo subito l'installazione richiesta.
    fun resumePermission(activity: Activity) {
        // Reading and clearing the field first means a second resume does nothing. If the
        // permission is still missing, the update is dropped and the user starts again from a
        // check.
        val update = pendingPermission ?: return
        pendingPermission = null
        // canRequestPackageInstalls exists from Android O; older versions go straight to start.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            start(activity, update)
        }
    }

    /**
     * Picks the install route. It uses the browser when an earlier blocked install set "browser",
     * the permission dialog when the app may not install packages, and otherwise an in-app
     * download and install on a worker thread.
     */
    private fun start(activity: Activity, update: ReleaseUpdate) {
        val context = activity.applicationContext
        if (context.getSharedPreferences(PREF, Context.MODE_PRIVATE).getBoolean("browser", false)) {
            browser(activity, update.url)
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("Consenti gli aggiornamenti")
                .setMessage("Android deve consentire a PlancTown di installare il proprio aggiornamento. Puoi anche scaricarlo dal browser.")
                .setNegativeButton("Annulla", null)
                .setNeutralButton("Dal browser") { _, _ -> browser(activity, update.url) }
                .setPositiveButton("Apri impostazioni") { _, _ ->
                    pendingPermission = update
                    // pendingPermission is set before leaving so resumePermission can continue. If
                    // no activity handles the settings intent, it is cleared and the browser is
                    // used instead.
                    runCatching {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }.onFailure {
                        pendingPermission = null
                        browser(activity, update.url)
                    }
                }
                .show()
            return
        }
        // Returns silently while a check or another download runs, so two downloads never write
        // the same files.
        if (!busy.compareAndSet(false, true)) return

        // The cancel button sets this, and download polls it between reads.
        val canceled = AtomicBoolean(false)
        val progress = ProgressDialog(activity).apply {
            setTitle("Scarico PlancTown")
            setProgressStyle(ProgressDialog.STYLE_HORIZONTAL)
            max = 100
            // Back presses and outside taps cannot close it; only the Annulla button stops the
            // download.
            setCancelable(false)
            setButton(DialogInterface.BUTTON_NEGATIVE, "Annulla") { _, _ -> canceled.set(true) }
            show()
        }
        Thread {
            // download and then install run in sequence, and a failure in either ends up in
            // result.
            val result = runCatching {
                download(context, update, canceled) { percent ->
                    activity.runOnUiThread { if (!activity.isFinishing) progress.progress = percent }
                }.let { install(context, it) }
            }
            busy.set(false)
            activity.runOnUiThread {
                if (activity.isFinishing || activity.isDestroyed) return@runOnUiThread
                progress.dismiss()
                // A canceled download also throws, but it shows no error dialog.
                if (result.isFailure && !canceled.get()) {
                    AlertDialog.Builder(activity)
                        .setTitle("Aggiornamento non installato")
                        .setMessage(result.exceptionOrNull()?.message ?: "Riprova più tardi.")
                        .setNegativeButton("Chiudi", null)
                        .apply {
                            // Failures from the size, hash, package or signer checks offer no
                            // browser link. Other failures offer the official download.
                            if (result.exceptionOrNull() !is UnsafeUpdate) {
                                setPositiveButton("Download ufficiale") { _, _ -> browser(activity, update.url) }
                            }
                        }
                        .show()
                }
            }
        }.start()
    }

    /**
     * Streams the package into a .part file in the cache while hashing it, then checks the exact
     * byte count and SHA-256 against the manifest, renames the file to .apk and verifies the
     * archive. On any exception both files are deleted and the exception is rethrown.
     */
    private fun download(
        context: Context,
        update: ReleaseUpdate,
        canceled: AtomicBoolean,
        onProgress: (Int) -> Unit
    ): File {
        val directory = File(context.cacheDir, "aggiornamento").apply {
            mkdirs()
            // Old .apk and .part files of any version are removed first, so earlier downloads do
            // not pile up.
            listFiles()?.forEach { if (it.isFile && (it.name.endsWith(".apk") || it.name.endsWith(".part"))) it.delete() }
        }
        // Writing to .part and renaming only after the checks means an unchecked file never
        // carries the .apk name.
        val partial = File(directory, "planctown-${update.code}.part")
        val apk = File(directory, "planctown-${update.code}.apk")
        val connection = connection(update.url).apply { readTimeout = 60_000 }
        val digest = MessageDigest.getInstance("SHA-256")
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK || !UpdateRules.trustedTransport(connection.url.toString())) {
                throw IOException("Download non disponibile.")
            }
            var received = 0L
            var shownPercent = -1
            connection.inputStream.use { input ->
                partial.outputStream().use { output ->
                    val buffer = ByteArray(64 * 1024)
                    while (true) {
                        // Cancellation is checked before each read, so it takes effect after the
                        // current block of up to 64 KiB. It throws a plain IOException, not an
                        // UnsafeUpdate.
                        if (canceled.get()) throw IOException("Download annullato.")
                        val count = input.read(buffer)
                        if (count < 0) break
                        received += count
                        // Checked before writing, so a server sending more than the announced size
                        // is stopped as soon as it goes over.
                        if (received > update.bytes) throw UnsafeUpdate("Dimensione del file diversa dalla versione pubblicata.")
                        output.write(buffer, 0, count)
                        digest.update(buffer, 0, count)
                        // Example: bytes = 10,000,000 and received = 2,500,000 gives 25.
                        // onProgress fires only when the whole percent changes, at most 101 times.
                        val percent = (received * 100 / update.bytes).toInt()
                        if (percent != shownPercent) {
                            shownPercent = percent
                            onProgress(percent)
                        }
                    }
                }
            }
            // A short body fails here, as does any content whose hash differs.
            if (received != update.bytes || digest.digest().toHex() != update.sha256) {
                throw UnsafeUpdate("Il file non corrisponde alla versione pubblicata. Installazione interrotta.")
            }
            // renameTo returns false rather than throwing, hence the explicit check.
            if (!partial.renameTo(apk)) throw IOException("Impossibile preparare il file scaricato.")
            verifyArchive(context, apk, update)
            return apk
        } catch (exception: Exception) {
            // Deleting apk as well covers a failure in verifyArchive after the rename.
            partial.delete()
            apk.delete()
            throw exception
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks the archive as Android parses it. The package name must match, the version code must
     * equal the manifest's and exceed the installed one, and the signer set must equal the
     * installed app's.
     */
    private fun verifyArchive(context: Context, archive: File, update: ReleaseUpdate) {
        // From Android P both flags are requested, so signingInfo and the older signatures array
        // can both be filled; earlier versions only know GET_SIGNATURES.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            @Suppress("DEPRECATION")
            (PackageManager.GET_SIGNING_CERTIFICATES or PackageManager.GET_SIGNATURES)
        } else {
            @Suppress("DEPRECATION")
            PackageManager.GET_SIGNATURES
        }
        val downloaded = context.packageManager.getPackageArchiveInfo(archive.path, flags)
            ?: throw IOException("Android non riconosce il pacchetto.")
        val installed = context.packageManager.getPackageInfo(context.packageName, flags)
        if (downloaded.packageName != context.packageName ||
            code(downloaded) != update.code ||
            code(downloaded) <= code(installed)
        ) {
            throw UnsafeUpdate("Il pacchetto non è un aggiornamento di questa PlancTown.")
        }
        val installedSignatures = signaturesOf(installed)
        val downloadedSignatures = signaturesOf(downloaded)
        // Empty sets are rejected first, because two empty sets would compare equal.
        if (installedSignatures.isEmpty() || downloadedSignatures.isEmpty()) {
            throw IOException("Android non riesce a leggere la firma del file. Installazione interrotta.")
        }
        // Set equality: both packages need exactly the same signers, in any order.
        if (installedSignatures != downloadedSignatures) {
            throw UnsafeUpdate("La firma del file è diversa da questa app. Installazione interrotta.")
        }
    }

    /**
     * Returns SHA-256 hex fingerprints of the signer certificates. On P and later they come from
     * apkContentsSigners, falling back to the legacy array when that list is missing or empty.
     */
    private fun signaturesOf(info: PackageInfo): Set<String> {
        val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.signingInfo?.apkContentsSigners?.toList().orEmpty().ifEmpty {
                @Suppress("DEPRECATION")
                info.signatures?.toList().orEmpty()
            }
        } else {
            @Suppress("DEPRECATION")
            info.signatures?.toList().orEmpty()
        }
        val digest = MessageDigest.getInstance("SHA-256")
        // One MessageDigest is reused, since digest(bytes) resets it after each call, and
        // duplicate fingerprints collapse in the set.
        return signatures.map { digest.digest(it.toByteArray()).toHex() }.toSet()
    }

    /**
     * Copies the file into a PackageInstaller session and commits it. The outcome reaches Esito
     * later, so returning normally only means the commit was handed to the system.
     */
    private fun install(context: Context, file: File) {
        val installer = context.packageManager.packageInstaller
        val parameters = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(context.packageName)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // From Android S the session explicitly requires user confirmation, which Esito
                // receives as STATUS_PENDING_USER_ACTION.
                setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_REQUIRED)
            }
        }
        val sessionId = installer.createSession(parameters)
        try {
            installer.openSession(sessionId).use { session ->
                session.openWrite("planctown.apk", 0, file.length()).use { output ->
                    file.inputStream().use { input -> input.copyTo(output) }
                    // fsync flushes the written bytes to storage before the session is committed.
                    session.fsync(output)
                }
                // FLAG_MUTABLE lets the installer add its status extras to the intent, and using
                // sessionId as the request code gives each session its own PendingIntent.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                val esito = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, Esito::class.java),
                    flags
                )
                session.commit(esito.intentSender)
            }
        } catch (exception: Exception) {
            // The unfinished session is abandoned. Errors while abandoning it are ignored so the
            // original exception is the one rethrown.
            runCatching { installer.abandonSession(sessionId) }
            throw exception
        }
    }

    class Esito : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A missing status reads as STATUS_FAILURE and takes the failure branch.
            when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    @Suppress("DEPRECATION")
                    val confirmation = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    if (confirmation != null) {
                        // A receiver's context is not an activity, so NEW_TASK is needed to launch
                        // the confirmation screen; a launch failure is ignored.
                        runCatching { context.startActivity(confirmation.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    }
                }
                // Success needs no action here.
                PackageInstaller.STATUS_SUCCESS -> Unit
                else -> {
                    // Se Android blocca l'installazione, il browser diventa la via predefinita.
                    if (status == PackageInstaller.STATUS_FAILURE_BLOCKED) {
                        context.getSharedPreferences(PREF, Context.MODE_PRIVATE)
                            .edit { putBoolean("browser", true) }
                    }
                    // Every status other than pending or success, whether blocked or not, shows
                    // this toast.
                    toast(context, "Android non ha installato l’aggiornamento. In Impostazioni puoi riprovare o scegliere il download dal browser.")
                }
            }
        }
    }

    /**
     * Builds a content URI through the FileProvider authority packageName.updates, which has to
     * match the declared provider.
     */
    fun packageUri(context: Context, file: File): Uri =
        FileProvider.getUriForFile(context, "${context.packageName}.updates", file)

    /**
     * Flags 0, because only version data is read from this.
     */
    private fun installed(context: Context): PackageInfo =
        context.packageManager.getPackageInfo(context.packageName, 0)

    /**
     * From P, longVersionCode includes the major version; older systems only have the int
     * versionCode.
     */
    private fun code(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else @Suppress("DEPRECATION") info.versionCode.toLong()

    /**
     * Two lowercase hex digits per byte; for example, byte -1 becomes "ff".
     */
    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }

    private fun toast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    /**
     * A URL failing trustedTransport is dropped without a message. When no app can open the link,
     * the toast names UpdateRules.DOWNLOAD instead.
     */
    private fun browser(activity: Activity, url: String) {
        if (!UpdateRules.trustedTransport(url)) return
        runCatching {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }.onFailure {
            toast(activity, "Apri ${UpdateRules.DOWNLOAD} dal browser.")
        }
    }

    /**
     * Marks size, hash, package and signer failures, for which start offers no browser download.
     */
    private class UnsafeUpdate(message: String) : IOException(message)
}
