/*
 * Runs one parameterless job on a target object, chosen by the integer kind, so different small
 * jobs can be posted as one Runnable type. Target is cast per kind inside run, so a mismatched
 * pairing throws ClassCastException. Several branches are single calls on media, listener,
 * activity or scheduling objects. Kind 15 makes a blocking HTTP POST. Kind 16 loads an emoji font
 * and its metadata and reports the outcome to the loader's callback, reading that callback under
 * the loader's lock.
 */
package app.tasks

import android.app.Activity
import android.os.Trace

import androidx.core.app.ActivityCompat
import androidx.core.content.res.ResourcesCompat.FontCallback
import androidx.core.graphics.TypefaceCompatUtil
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.MetadataRepo
import androidx.fragment.app.FragmentActivity
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.preload.PreloadMediaSource

import com.google.firebase.firestore.ListenerRegistration
import com.journeyapps.barcodescanner.BarcodeView

import core.ControllerSession
import core.RefreshTask
import emoji.FontMetadataLoader
import scheduling.PendingTask
import state.ControllerState

import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs one of several small tasks on [target]; [kind] selects which one.
 */
class MultiTaskRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Runnable {

    override fun run() {

        when (kind) {
            0 -> {
                val engine = (target as ValueHolder).value as BarcodeView

                // The order matters, because calling resume before pause would leave the view
                // paused.
                engine.pause()
                engine.resume()
            }

            1 -> {
                val activity = target as FragmentActivity

                activity.invalidateOptionsMenu()
            }

            4 -> {
                // Recreates the activity; on API 26/27 this goes through the cached reflective method.
                val activity = target as Activity
                // An activity that is already finishing is skipped, so a closing screen is not
                // brought back.
                if (!activity.isFinishing) {
                    ActivityCompat.recreate(activity)
                }
            }

            6 -> {
                (target as DefaultAnalyticsCollector).release()
            }

            7 -> {
                (target as PreloadMediaSource).clear()
            }

            9 -> {
                val runner = (target as PendingTask).runner
                // The pending flag is cleared before runPending, so the runner no longer marks a
                // run as queued once this one starts.
                runner.pending = false
                runner.runPending()
            }
            10 -> {
                (target as ListenerRegistration).remove()
            }
            12 -> {
                val item = target as ControllerSession
                val controller = item.controller
                // Close is called only when the controller is neither closed nor closing, so a
                // close in progress is not repeated, while pending is cleared in every case,
                // including a null controller.
                if (controller != null) {
                    val state = controller.state as ControllerState
                    if (!state.closed && !state.closing) {
                        controller.close()
                    }
                }
                item.pending = null
            }

            13 -> {
                (target as RefreshTask).refresh()
            }

            15 -> {
                // Tells the server that the scanned QR token has been used.
                val token = target as String?
                try {
                    // The host comes from a system property with a fallback, and the token is
                    // appended as is, so a null token becomes the text null in the path.
                    val connection = URL(System.getProperty("allieplus.functions.host", "https://functions.example") + "/api/auth/qr/consume/" + token)
                        .openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    // Reading responseCode sends the request and waits for the reply, and with
                    // both timeouts at 8000 ms a stalled server can block this thread for about 8
                    // s per phase.
                    connection.responseCode
                } catch (e: Exception) {
                    // A failure is only printed, so the caller never learns whether the token was
                    // consumed.
                    e.printStackTrace()
                }
            }

            16 -> {
                // Loads the emoji font and its metadata, then reports the outcome to the callback.
                val loader = target as FontMetadataLoader
                synchronized(loader.lock) {
                    // If the callback is already gone, the load is abandoned before any font work
                    // starts.
                    if (loader.callback == null) {
                        return
                    }
                }
                try {
                    val fontInfo = loader.retrieveFontInfo()
                    val resultCode = fontInfo.resultCode
                    if (resultCode == 2) {
                        synchronized(loader.lock) {}
                    }
                    // Any result code other than 0 becomes an exception, which the outer catch
                    // passes to onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val repo = try {
                        // The trace sections nest: the outer one covers buildTypeface and the
                        // inner one covers MetadataRepo.create, and each is closed on both success
                        // and exception.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = FontsContractCompat.buildTypeface(loader.context, null, arrayOf(fontInfo))
                        val buffer = TypefaceCompatUtil.mmap(loader.context, null, fontInfo.uri)
                        // Building the metadata repo needs both the typeface and the mapped font
                        // file, so either one being null fails the load.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        val created = try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepo.create(typeface, buffer)
                        } catch (e: Throwable) {
                            Trace.endSection()
                            throw e
                        }
                        Trace.endSection()
                        created
                    } catch (e: Throwable) {
                        Trace.endSection()
                        throw e
                    }
                    Trace.endSection()
                    // The callback is read under the lock, so one cleared concurrently is not
                    // invoked, and cleanUp runs after either outcome.
                    synchronized(loader.lock) {
                        loader.callback?.onLoaded(repo)
                    }
                    loader.cleanUp()
                } catch (e: Throwable) {
                    synchronized(loader.lock) {
                        loader.callback?.onFailed(e)
                    }
                    loader.cleanUp()
                }
            }

            else -> {
                target as FontCallback
            }
        }
    }
}
