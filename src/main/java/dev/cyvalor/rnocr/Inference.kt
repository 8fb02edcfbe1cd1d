/*
 * Holds one native inference session, built from a model file path and type, whose address stays
 * in memoryAddress until delete frees it.
 */
package dev.cyvalor.rnocr

class Inference(modelPath: String, modelType: String) {
    val memoryAddress: Long? = createORT(modelPath, modelType)

    fun delete() {
        if (memoryAddress != null) {
            deleteORT(memoryAddress)
        }
    }

    private external fun createORT(modelPath: String, modelType: String): Long
    private external fun deleteORT(memAddr: Long)

    companion object {
        // Loading the native library in the companion's init makes it available before the first
        // createORT call.
        const val NAME = "RNOcr::Inference"

        init {
            System.loadLibrary("rnocr")
        }
    }
}
