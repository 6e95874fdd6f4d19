/*
 * Runs a single deferred callback, chosen by the integer kind, so many unrelated small jobs can be
 * posted as one Runnable type. Inside run, target and argument are cast to the types that kind
 * expects, so a caller pairing a kind with the wrong objects gets a ClassCastException. Kind 0
 * turns a barcode scan result into a result intent, optionally with a JPEG of the frame, and
 * finishes the capture screen. The other kinds hand off to media, future, executor, strict-mode or
 * font listeners, or show an error on a screen.
 */
package app.tasks

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.YuvImage
import android.util.Log
import android.view.View

import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.strictmode.Violation as PolicyViolation
import androidx.media3.common.util.NetworkTypeObserver
import androidx.media3.exoplayer.audio.AudioRendererEventListener
import androidx.media3.exoplayer.audio.AudioSink

import com.example.allieplus.LoginActivity
import com.example.allieplus.TrialExpiredActivity
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import com.google.zxing.ResultMetadataType as MetadataKey

import execution.SequentialExecutor

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Runs one of several small callbacks with [target] and [argument]; [kind] selects which one.
 */
class CallbackRunnable(
    @JvmField val target: Any?,
    @JvmField val argument: Any?,
    @JvmField val kind: Int
) : Runnable {

    override fun run() {
        val tor = target
        val arg = argument

        // Kinds with no branch here, such as 1 and 6 to 11, fall to else, which treats target as a
        // font callback and arg as a Typeface.
        when (kind) {
            0 -> {
                val outcome = arg as ScanOutcome
                val result = outcome.result
                // The controller is reached through a ValueHolder wrapper, and its activity is the
                // one that receives the result.
                val controller = (tor as ValueHolder).value as CaptureController
                val activity = controller.activity

                // path stays null when image return is off or when writing the file fails, and
                // then no image-path extra is added.
                val path: String?
                if (controller.returnImagePath) {
                    // Rebuilds the camera frame as a JPEG file so its path can be returned.
                    val frame = outcome.frameData
                    val image = frame.image
                    val rotation = frame.rotation
                    // The rectangle spans the whole frame, so the quality-90 JPEG holds every
                    // pixel before any downsampling.
                    val rect = Rect(0, 0, image.width, image.height)
                    val yuvImage = YuvImage(image.bytes, frame.imageFormat, image.width, image.height, null)
                    val stream = ByteArrayOutputStream()
                    yuvImage.compressToJpeg(rect, 90, stream)
                    val jpegBytes = stream.toByteArray()
                    val options = BitmapFactory.Options()
                    // inSampleSize 2 decodes at half width and half height, so a 1280x720 frame
                    // becomes a 640x360 bitmap with a quarter of the pixels.
                    options.inSampleSize = 2
                    var bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.size, options)
                    // Rotation is in degrees: at 90 a 640x360 bitmap becomes 360x640, and at 0 the
                    // extra bitmap copy is skipped.
                    if (rotation != 0) {
                        val matrix = Matrix()
                        matrix.postRotate(rotation.toFloat())
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, false)
                    }
                    path = try {
                        // createTempFile adds a unique part to the name, so repeated scans in the
                        // cache dir do not overwrite one another.
                        val file = File.createTempFile("barcodeimage", ".jpg", activity.cacheDir)
                        val fileStream = FileOutputStream(file)
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileStream)
                        fileStream.close()
                        file.absolutePath
                    } catch (e: IOException) {
                        // On failure the scan result is still returned, only without the image
                        // path.
                        Log.w("m", "Unable to create temporary file and store bitmap! $e")
                        null
                    }
                } else {
                    path = null
                }

                // These action and extra names are the keys the receiving activity reads, so they
                // must match its spelling exactly.
                val maam = "com.google.zxing.client.android.SCAN"
                val sixTen = 524288
                val bit24 = "SCAN_RESULT"
                val bit32 = "SCAN_RESULT_FORMAT"
                val bit40 = "SCAN_RESULT_BYTES"
                val bit48 = "SCAN_RESULT_UPC_EAN_EXTENSION"
                val bit56 = "SCAN_RESULT_ORIENTATION"
                val bit64 = "SCAN_RESULT_ERROR_CORRECTION_LEVEL"
                val bit72 = "SCAN_RESULT_BYTE_SEGMENTS_"
                val bit80 = "SCAN_RESULT_IMAGE_PATH"
                val bit88 = -1

                val intent = Intent(maam).apply {
                    addFlags(sixTen)
                    putExtra(bit24, result.text)
                    putExtra(bit32, result.format.toString())

                    val rawBytes = result.rawBytes
                    // Missing or empty raw bytes are left out rather than sent as an empty array.
                    if (rawBytes != null && rawBytes.isNotEmpty()) {
                        putExtra(bit40, rawBytes)
                    }

                    val metadata = result.metadata
                    if (metadata != null) {
                        // Each metadata entry is copied only when its key is present, and
                        // orientation and error-correction level are also skipped when stored as
                        // null.
                        if (metadata.containsKey(MetadataKey.UPC_EAN_EXTENSION)) {
                            putExtra(bit48, metadata[MetadataKey.UPC_EAN_EXTENSION]!!.toString())
                        }
                        if (metadata.containsKey(MetadataKey.ORIENTATION)) {
                            // Orientation can be any Number and is narrowed to Int, so 90L is sent
                            // as 90.
                            val orientation = metadata[MetadataKey.ORIENTATION] as Number?
                            orientation?.let { putExtra(bit56, it.toInt()) }
                        }
                        if (metadata.containsKey(MetadataKey.ERROR_CORRECTION_LEVEL)) {
                            val ecLevel = metadata[MetadataKey.ERROR_CORRECTION_LEVEL] as String?
                            ecLevel?.let { putExtra(bit64, it) }
                        }
                        // Each byte segment gets its own numbered key: two segments become
                        // SCAN_RESULT_BYTE_SEGMENTS_0 and SCAN_RESULT_BYTE_SEGMENTS_1.
                        if (metadata.containsKey(MetadataKey.BYTE_SEGMENTS)) {
                            @Suppress("UNCHECKED_CAST")
                            val byteSegments = metadata[MetadataKey.BYTE_SEGMENTS] as Iterable<ByteArray>?
                            byteSegments?.forEachIndexed { index, bytes ->
                                putExtra(bit72 + index, bytes)
                            }
                        }
                    }

                    path?.let { putExtra(bit80, it) }
                }

                // The result must be set before finish so that it is delivered with result code
                // -1.
                activity.setResult(bit88, intent)
                controller.finish()
            }

            // networkType is read when this runs, so the listener gets the type current at that
            // moment, not at posting time.
            2 -> {
                (arg as NetworkTypeObserver.Listener).onNetworkTypeChanged(
                    (tor as NetworkTypeObserver).networkType
                )
            }

            // cancel(false) leaves a running source computation uninterrupted, and nothing happens
            // unless the settable future was cancelled.
            3 -> {
                // A cancelled settable future cancels the future it was set from.
                if ((tor as SettableFuture<*>).isCancelled) (arg as ListenableFuture<*>).cancel(false)
            }

            4 -> {
                (tor as AudioRendererEventListener.EventDispatcher).decoderReleased(
                    arg as String
                )
            }

            5 -> {
                (tor as AudioSink.Listener).onAudioTrackReleased(
                    arg as AudioSink.AudioTrackConfig
                )
            }

            12 -> {
                val item = tor as SequentialExecutor
                val task = arg as Runnable

                // The finally block runs scheduleNext even when the task throws, so one failing
                // task cannot stall the tasks queued after it, and the exception still propagates
                // afterwards.
                try {
                    task.run()
                } finally {
                    item.scheduleNext()
                }
            }

            13 -> {
                val activity = tor as LoginActivity
                val exception = arg as Exception

                // The spinner is hidden and the network error is shown in red, and each ?. call
                // skips a view that is null.
                activity.qrProgressBar?.visibility = View.GONE

                activity.qrStatusText?.text = "Error de red: " + exception.localizedMessage

                activity.qrStatusText?.setTextColor(android.graphics.Color.RED)
            }

            14 -> {
                val activity = tor as TrialExpiredActivity
                val exception = arg as Exception

                // Loading is cleared before the payment-server error is shown, so the screen does
                // not stay busy after the failure.
                activity.setLoading(false)
                val errorMsg = exception.localizedMessage
                val status = "Error de conexi\u00f3n con el servidor de pago: $errorMsg"
                activity.showStatus(status)
            }

            15 -> {
                val fragmentName = tor as String?
                val violation = arg as PolicyViolation

                // The fragment name may be null and is logged as such, and rethrowing lets the
                // violation escape run as an uncaught exception.
                Log.e("FragmentStrictMode", "Policy violation with PENALTY_DEATH in $fragmentName", violation)
                throw violation
            }

            else -> {
                (tor as ResourcesCompat.FontCallback).onFontRetrieved(arg as Typeface)
            }
        }
    }
}
