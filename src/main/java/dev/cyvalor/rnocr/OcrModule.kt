/*
 * Construction copies the detection and recognition models from assets into app storage and loads
 * the character dictionary. Each detection request decodes an image into a Bitmap, then
 * detectImage creates both native sessions if needed. It passes the pixel array to runInference
 * and resolves the promise with one map per result. The sessions are reused across calls until
 * invalidate frees them.
 */
package dev.cyvalor.rnocr

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream

class OcrModule(context: ReactApplicationContext) :
    OcrSpec(context) {
    private var detOrt: Inference? = null
    private var recOrt: Inference? = null

    private var detModelFilePath: String? = null
    private var recModelFilePath: String? = null
    private var charDict: CharArray? = null

    init {
        Log.i("Ocr", "init")
        // Copy model files from assets to the app's files directory
        val applicationContext = context.applicationContext
        val detFile = File(context.filesDir, "det.ort")
        val recFile = File(context.filesDir, "rec.ort")
        Log.i(
            "Ocr",
            "Copying files to "
                    + context.filesDir
                    + " "
                    + context.filesDir.absolutePath
        )

        // The model files are rewritten on every construction, because the native sessions are
        // opened from a file path rather than from assets.
        applicationContext.assets.open("rtn-ocr-models/det.ort").use { inputStream ->
            FileOutputStream(detFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        applicationContext.assets.open("rtn-ocr-models/rec.ort").use { inputStream ->
            FileOutputStream(recFile).use { outputStream ->
                inputStream.copyTo(outputStream)
            }
        }

        detModelFilePath = detFile.absolutePath
        recModelFilePath = recFile.absolutePath

        // Load character dictionary
        applicationContext.assets.open("rtn-ocr-models/en_dict.txt").use { inputStream ->
            val dictText = inputStream.bufferedReader().readText()
            // Line breaks are removed, so the array holds the dictionary's characters in file
            // order with no separators.
            charDict = dictText.replace("\n", "").toCharArray()
        }
    }

    @ReactMethod(isBlockingSynchronousMethod = true)
    override fun ping(): String {
        // This is a blocking synchronous method, so the JS caller waits until the native call
        // returns.
        return pingNative()
    }

    @ReactMethod
    override fun detectFromPath(path: String, promise: Promise) {
        val image = this.loadImage(path)
        if (image == null) {
            // Every failure in this module rejects with the same code "1" and tells the cases
            // apart only by message.
            promise.reject("1", "Failed to load image from path: $path")
            return
        }
        this.detectImage(image, promise)
    }

    @ReactMethod
    override fun detectFromBase64(base64: String, promise: Promise) {
        val image = this.loadImageFromBase64(base64)
        if (image == null) {
            promise.reject("1", "Failed to load image from base64")
            return
        }
        this.detectImage(image, promise)
    }

    private fun detectImage(image: Bitmap?, promise: Promise?) {
        if (image == null) {
            promise?.reject("1", "Image is null")
            return
        }
        // getPixels fills one packed ARGB Int per pixel, row by row with stride equal to the
        // width; for example, a 640x480 image gives 307200 entries.
        val pixels = IntArray(image.width * image.height)
        image.getPixels(pixels, 0, image.width, 0, 0, image.width, image.height)
        // Both sessions are created on the first request and rebuilt whenever either is missing or
        // charDict is null; otherwise they are reused.
        if (detOrt?.memoryAddress == null || recOrt?.memoryAddress == null || charDict == null) {
            Log.i("Ocr", "detOrt/recOrt is null, initializing")
            if (detModelFilePath != null) {
                detOrt = Inference(detModelFilePath!!, "det")
            }
            if (recModelFilePath != null) {
                recOrt = Inference(this.recModelFilePath!!, "rec")
            }
        }

        // Copying the var properties into locals lets the null checks below smart-cast them for
        // the call.
        val dOrt = detOrt
        val rOrt = recOrt
        val cd = charDict
        if (dOrt != null && rOrt != null && dOrt.memoryAddress != null && rOrt.memoryAddress != null && cd != null) {
            val inferenceResults = runInference(
                dOrt.memoryAddress,
                rOrt.memoryAddress,
                cd,
                pixels,
                image.width,
                image.height
            )

            // Each result is written to the debug log as a plain Kotlin map before conversion.
            for (i in inferenceResults) {
                Log.d("Ocr", i.toMap().toString())
            }

            // The bridge needs a WritableArray, so each result is converted into a WritableMap and
            // appended in the order that native code returned it.
            val result = Arguments.createArray()
            for (i in inferenceResults) {
                result.pushMap(i.toRNMap())
            }

            promise?.resolve(result)
        } else {
            promise?.reject("1", "detOrt/recOrt is null")
        }
    }

    private fun loadImage(path: String): Bitmap? {
        val cleanPath = path.replace("file://", "")
        val file = File(cleanPath)
        if (!file.exists()) {
            return null
        }

        // decodeFile returns null for an undecodable file, and detectFromPath rejects on that
        // null.
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    private fun loadImageFromBase64(base64: String?): Bitmap? {
        if (base64 != null) {
            // Base64.decode throws IllegalArgumentException on malformed input rather than
            // returning null.
            val imageBytes = Base64.decode(base64, Base64.DEFAULT)
            return BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
        }
        return null
    }

    companion object {
        /**
         * JS looks the module up by this name, and OcrPackage matches on it.
         */
        const val NAME: String = "Ocr"

        init {
            System.loadLibrary("rnocr")
        }
    }

    private external fun pingNative(): String
    /**
     * The session addresses come from Inference.memoryAddress, and rgba is the packed pixel array
     * read from the Bitmap.
     */
    private external fun runInference(
        detOrtAddr: Long,
        recOrtAddr: Long,
        charDict: CharArray,
        rgba: IntArray,
        width: Int,
        height: Int
    ): Array<OcrResult>

    override fun getName(): String {
        return NAME
    }

    // Frees the native sessions when the bridge tears the module down, e.g. on reload.
    override fun invalidate() {
        detOrt?.delete()
        recOrt?.delete()
        super.invalidate()
    }
}
