/*
 * Fetches fonts through FontsContractCompat and keeps the loader callback behind lock.
 */
package emoji

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import androidx.emoji2.text.EmojiCompat

/**
 * Fetches the emoji font of [request]; MultiTaskRunnable kind 16 builds its metadata and reports
 * to [callback].
 */
class FontMetadataLoader(
    @JvmField val context: Context,
    private val request: FontRequest,
    @JvmField var callback: EmojiCompat.MetadataRepoLoaderCallback?
) {
    @JvmField
    val lock = Any()

    fun retrieveFontInfo(): FontsContractCompat.FontInfo {
        // fetchFonts blocks while it queries the font provider, so this must run off the main
        // thread.
        val result = FontsContractCompat.fetchFonts(context, null, request)
        if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        // Only the first font is used, and an OK status with no fonts still throws.
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    fun cleanUp() {
        // Because callback is cleared under lock, code that reads it while holding the same lock
        // sees either the callback or null.
        synchronized(lock) { callback = null }
    }
}
