/*
 * Declares the JS-facing contract: a synchronous ping and two promise-based detection methods that
 * OcrModule implements.
 */
package dev.cyvalor.rnocr

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

abstract class OcrSpec(context: ReactApplicationContext) :
  ReactContextBaseJavaModule(context) {
  @ReactMethod(isBlockingSynchronousMethod = true)
  abstract fun ping(): String

  abstract fun detectFromPath(path: String, promise: Promise)

  abstract fun detectFromBase64(base64: String, promise: Promise)
}
