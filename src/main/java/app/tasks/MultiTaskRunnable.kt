package app.tasks

import android.app.Activity
import android.os.Build
import android.os.Handler
import android.os.Trace

import androidx.fragment.app.i0_2
import androidx.lifecycle.j0_2
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector
import androidx.media3.exoplayer.source.preload.PreloadMediaSource
import androidx.media3.exoplayer.video.CompositingVideoSinkProvider

import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.core.TransactionRunner
import com.journeyapps.barcodescanner.BarcodeView

import core.ControllerSession
import core.EmojiMetadataRepo
import core.RefreshTask
import core.RequestHandle
import emoji.FontMetadataLoader
import metadata.MetadataReader
import scheduling.PendingTask
import state.ControllerState
import support.LoadCallback
import typeface.TypefaceFactory
import widget.TextHelper

import java.net.HttpURLConnection
import java.net.URL

/**
 * Runs one of several small tasks on [target]; [kind] selects which one.
 */
class MultiTaskRunnable(
    @JvmField val target: Any?,
    @JvmField val kind: Int
) : Runnable {

    /**
     * Each branch casts target to the type its kind expects, so pairing a kind with the wrong
     * target throws ClassCastException.
     */
    override fun run() {

        when (kind) {
            0 -> {
                val engine = (target as ValueHolder).value as BarcodeView

                BarcodeViewHelper.update(engine)
            }

            1 -> {
                val activity = target as i0_2

                activity.invalidateMenu()
            }

            2 -> {
                val holder = target as androidx.activity.n_2

                val queued = holder.b

                if (queued != null) {
                    queued.run()
                    holder.b = null
                }
            }

            3 -> {

                val dispatcher = target as androidx.activity.q

                androidx.activity.q.a(dispatcher)
            }

            4 -> {
                // Recreates the activity; on API 26/27 this goes through the cached reflective method.
                val activity = target as Activity
                // A finishing activity is left alone and nothing is recreated.
                if (!activity.isFinishing) {
                    val handler: Handler = androidx.core.app.k_2.g
                    val performConfigurationChangeMethod = androidx.core.app.k_2.f
                    val sdkInt = Build.VERSION.SDK_INT

                    // From API 28 the platform recreate is used directly and nothing reflective is
                    // touched.
                    if (sdkInt >= 28) {
                        activity.recreate()
                        return
                    }

                    // On API 26/27 without the cached method there is nothing to invoke, so the
                    // plain recreate is used.
                    if ((sdkInt == 26 || sdkInt == 27) && performConfigurationChangeMethod == null) {
                        activity.recreate()
                        return
                    }

                    // When neither k_2.e nor k_2.d is set, the reflective path is skipped.
                    if (androidx.core.app.k_2.e == null && androidx.core.app.k_2.d == null) {
                        activity.recreate()
                        return
                    }

                    // Any throwable here, including one from the reflective call once its finally
                    // block has run, ends in the plain recreate at the bottom.
                    try {
                        val token = androidx.core.app.k_2.c.get(activity)
                        if (token != null) {
                            val activityThread = androidx.core.app.k_2.b.get(activity)
                            if (activityThread != null) {

                                val application = activity.application

                                val callbacks = androidx.core.app.j_2(activity)

                                // The callbacks are registered before the restart. The matching
                                // post in the finally block runs whether or not the restart
                                // throws.
                                application.registerActivityLifecycleCallbacks(callbacks)

                                handler.post(androidx.core.app.i(callbacks, token, 0))

                                // Only API 26/27 invoke the cached method. Other levels that get
                                // this far call recreate inside the same registration bracket.
                                val restoredByMethod = sdkInt == 26 || sdkInt == 27

                                try {
                                    if (restoredByMethod) {
                                        // The arguments must match the cached method's parameter
                                        // count and types. A mismatch throws and falls through to
                                        // recreate.
                                        performConfigurationChangeMethod.invoke(
                                            activityThread,
                                            token,
                                            null,
                                            null,
                                            0,
                                            false,
                                            null,
                                            null,
                                            false,
                                            false
                                        )
                                    } else {
                                        activity.recreate()
                                    }
                                } finally {

                                    handler.post(
                                        androidx.core.app.i(
                                            1,
                                            application,
                                            callbacks,
                                            false
                                        )
                                    )

                                }

                                // Returning here skips the fallback recreate, so the activity is
                                // restarted once.
                                return
                            }
                        }
                    } catch (throwable: Throwable) {
                    }

                    activity.recreate()
                }
            }

            5 -> {
                val owner = target as j0_2
                val registry = owner.f

                // ON_PAUSE is sent only when owner.b is zero, and c records that the pause
                // happened.
                if (owner.b == 0) {
                    owner.c = true
                    registry.c(androidx.lifecycle.o_2.ON_PAUSE)
                }

                // ON_STOP needs both a zero owner.a and a prior pause, so stop is never sent ahead
                // of pause.
                if (owner.a == 0 && owner.c) {
                    registry.c(androidx.lifecycle.o_2.ON_STOP)
                    owner.d = true
                }
            }

            6 -> {
                DefaultAnalyticsCollector.Q(target as DefaultAnalyticsCollector)
            }

            7 -> {
                PreloadMediaSource.b(target as PreloadMediaSource)
            }

            8 -> {

                val provider = target as CompositingVideoSinkProvider

                CompositingVideoSinkProvider.c(provider)
            }

            9 -> {
                val runner = (target as PendingTask).runner
                // The flag is cleared before runPending, not after it.
                runner.pending = false
                runner.runPending()
            }
            10 -> {
                (target as ListenerRegistration).remove()
            }
            11 -> {
                TransactionRunner.b(target as TransactionRunner)
            }
            12 -> {
                val item = target as ControllerSession
                val controller = item.controller
                // Close is skipped when the controller is already closed or closing. pending is
                // cleared in every case, even with no controller.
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

            14 -> {
                val request = (target as RequestHandle).request
                // The work is handed to the request's queue instead of running on this thread.
                request.queue.post(androidx.lifecycle.z_2(request, 12))
            }

            15 -> {
                // Tells the server that the scanned QR token has been used.
                val token = target as String?
                try {
                    // A null token is concatenated as the text "null".
                    val connection = URL("https://functions.example/api/auth/qr/consume/" + token)
                        .openConnection() as HttpURLConnection
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 8000
                    connection.readTimeout = 8000
                    // Reading responseCode is what sends the POST. The body is never read. With
                    // 8000 ms for connect and 8000 ms for read, a call can block for about 16 s.
                    connection.responseCode
                } catch (e: Exception) {
                    // Failures are only printed and nothing is retried.
                    e.printStackTrace()
                }
            }

            16 -> {
                // Loads the emoji font and its metadata, then reports the outcome to the callback.
                val loader = target as FontMetadataLoader
                // With no callback there is no one to report to, so loading is skipped. The check
                // runs under the lock.
                synchronized(loader.lock) {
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
                    // Any non-zero result, 2 included, is reported through onFailed.
                    if (resultCode != 0) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val repo = try {
                        // Each beginSection is paired with exactly one endSection on both the
                        // success and failure paths, for the inner and the outer section alike.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        val typeface = TypefaceFactory.impl.createFromFontInfo(loader.context, arrayOf(fontInfo), 0)
                        val buffer = LoadCallback.mapFile(loader.context, fontInfo.uri)
                        // A null typeface or a file that can't be mapped fails the load.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        val created = try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            EmojiMetadataRepo(typeface, MetadataReader.read(buffer))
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
                    // The callback is read again under the lock because it may have changed while
                    // loading. cleanUp follows the report on both paths.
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
                // This only checks the cast and does nothing else.
                target as TextHelper
            }
        }
    }
}
