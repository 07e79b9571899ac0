package com.elvazo.stock.app.core

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Camera capture and photo storage. A photo taken or picked on this phone lives in the app's own
 * `photos` folder under a `local:<uuid>` ref until it is uploaded; other refs name files already
 * on the server.
 */
class Photos(private val context: Context, private val db: LocalDb, private val api: Api) {

    private val dir: File = File(context.filesDir, "photos").apply { mkdirs() }
    /**
     * Counts entries, not bytes: at most 48 previews are kept.
     */
    private val thumbs = LruCache<String, ImageBitmap>(48)

    /** A capture target: where the camera writes, plus the ref we hand to the sync queue. */
    data class Capture(val ref: String, val uri: Uri, val file: File)

    fun newCapture(): Capture {
        val id = UUID.randomUUID().toString()
        val file = File(dir, "$id.jpg")
        val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
        return Capture("local:$id", uri, file)
    }

    /**
     * Bookkeep the file the camera app just wrote: downscale + rotation-bake, create the
     * `photos` row. False = camera produced nothing (user backed out).
     */
    fun captured(c: Capture): Boolean {
        // A missing or empty file means the camera wrote nothing.
        if (!c.file.exists() || c.file.length() == 0L) {
            return false
        }
        runCatching { shrink(c.file) } // a failed re-encode must not lose photos the camera wrote
        db.putPhoto(c.ref.removePrefix("local:"), c.file.absolutePath, Instant.now().toString())
        return true
    }

    /**
     * A picked gallery image copied into the photo folder, so it behaves exactly like a
     * captured one (own ref, own retry queue).
     */
    fun fromGallery(uri: Uri): Capture? {
        val c = newCapture()
        val copied = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input -> c.file.outputStream().use(input::copyTo) } != null
        }.getOrDefault(false)
        // Reading only the bounds rejects copied files that are not images before any row is
        // created.
        val decodable = copied && BitmapFactory.Options().run {
            inJustDecodeBounds = true
            if (copied) BitmapFactory.decodeFile(c.file.absolutePath, this)
            copied && outWidth > 0
        }
        // On failure the copy is removed so no orphan file stays in the folder.
        return if (decodable && captured(c)) c else { c.file.delete(); null }
    }

    /** Re-encode in place at ≤1600px longest edge, JPEG quality 80. */
    private fun shrink(file: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        // Halve while the halved image would still be at least 1600 on its longer edge, so the
        // exact scale below only shrinks. For 4000x3000, sample 2 gives 2000x1500, then scale 0.8
        // gives 1600x1200.
        while (bounds.outWidth / (sample * 2) >= 1600 || bounds.outHeight / (sample * 2) >= 1600) {
            sample *= 2
        }
        val decoded = BitmapFactory.decodeFile(
            file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return
        // Bitmap.compress writes no EXIF, so the orientation has to be applied to the pixels here
        // or the saved photo would come out sideways.
        val degrees = when (ExifInterface(file.absolutePath).getAttributeInt(
            ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90f
            ExifInterface.ORIENTATION_ROTATE_180 -> 180f
            ExifInterface.ORIENTATION_ROTATE_270 -> 270f
            else -> 0f
        }
        val scale = minOf(1f, 1600f / maxOf(decoded.width, decoded.height))
        val matrix = Matrix().apply { postScale(scale, scale); postRotate(degrees) }
        val baked = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
        file.outputStream().use { baked.compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }

    fun localFile(ref: String): File? =
        db.photoPath(ref.removePrefix("local:"))?.let(::File)?.takeIf(File::exists)

    /**
     * Called by the sync queue before a document push. Non-`local:` refs pass through. A phone
     * photo is uploaded now; if that fails the exception propagates to the caller.
     */
    suspend fun ensureUploaded(ref: String): String {
        if (!ref.startsWith("local:")) return ref
        val id = ref.removePrefix("local:")
        // A stored file id makes retries return without uploading the same photo again.
        db.photoFileId(id)?.let { return it } // already uploaded
        val file = localFile(ref) ?: error("The photo is missing from this phone.")
        val response = api.uploadFile(file.readBytes(), file.name, "image/jpeg")
        db.setPhotoFileId(id, response.fileId)
        return response.fileId
    }

    /** Downsample-decode keeping both edges ≥ [size]. */
    private fun decode(bytes: ByteArray, size: Int): ImageBitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        var sample = 1
        // Both edges must stay at or above size, so the shorter edge decides. For 1000x400 at 256,
        // halving would give 200 on the short edge, so sample stays 1.
        while (bounds.outWidth / (sample * 2) >= size && bounds.outHeight / (sample * 2) >= size) {
            sample *= 2
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
            BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    }

    /** Cached low-resolution preview; `local:` refs are read from the phone, others downloaded. */
    suspend fun thumbnail(ref: String, size: Int = 256): ImageBitmap? {
        // Only successful decodes are cached, so a failed download or decode is tried again on the
        // next call.
        thumbs[ref]?.let { return it }
        val image = withContext(Dispatchers.IO) {
            runCatching {
                val bytes = when {
                    ref.startsWith("local:") -> localFile(ref)?.readBytes()
                    else -> api.download(api.signedUrl(ref))
                } ?: return@runCatching null
                decode(bytes, size)
            }.getOrNull()
        }
        image?.let { thumbs.put(ref, it) }
        return image
    }
}
