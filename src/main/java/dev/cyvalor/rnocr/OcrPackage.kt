/*
 * Exposes OcrModule to React Native. getModule creates it only when the requested name equals
 * OcrModule.NAME, and the info provider lists that one module with its flags.
 */
package dev.cyvalor.rnocr

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider
import java.util.HashMap

class OcrPackage : TurboReactPackage() {
    /**
     * Any other name returns null, so the bridge does not get this module under another name.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        if (name == OcrModule.NAME) {
            return OcrModule(reactContext)
        } else {
            return null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        // The same string serves as both the name and the class name in the module info.
        return ReactModuleInfoProvider {
            val map = HashMap<String, ReactModuleInfo>()
            map[OcrModule.NAME] = ReactModuleInfo(
                OcrModule.NAME,
                OcrModule.NAME,
                false,  // canOverrideExistingModule
                false,  // needsEagerInit
                true,  // hasConstants
                false,  // isCxxModule
                false // isTurboModule
            )
            map
        }
    }
}
