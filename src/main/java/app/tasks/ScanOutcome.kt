/*
 * Groups a decoded barcode with the frame it came from. rawBytes and metadata may be null, and
 * Image carries the frame's raw bytes with its width and height.
 */
package app.tasks

import com.google.zxing.BarcodeFormat
import com.google.zxing.ResultMetadataType

/**
 * A decoded barcode and the camera frame it came from.
 */
class ScanOutcome(val result: Decoded, val frameData: Frame) {
    class Decoded(val text: String, val format: BarcodeFormat, val rawBytes: ByteArray?, val metadata: Map<ResultMetadataType, Any>?)

    class Frame(val image: Image, val rotation: Int, val imageFormat: Int)

    class Image(val bytes: ByteArray, val width: Int, val height: Int)
}
