/*
 * Holds one recognised text region with its box and scores, and converts it to a Kotlin map for
 * logging or a bridge map for JS.
 */
package dev.cyvalor.rnocr

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableMap

class OcrResult (val text: String, val box: Array<IntArray>, val scores: FloatArray) {
    fun toMap(): Map<String, Any> {
        return mapOf(
            "text" to text,
            "box" to box.map { it.toList() },
            "scores" to scores.toList()
        )
    }

    fun toRNMap(): WritableMap {
        val boxMap = Arguments.createArray()
        // The box is flattened row by row into a single int array; for example, [[1,2],[3,4]]
        // becomes [1,2,3,4].
        for (i in box) {
            for (j in i) {
                boxMap.pushInt(j)
            }
        }

        val map = Arguments.createMap()
        map.putString("text", text)
        map.putArray("box", boxMap)
        map.putArray("scores", Arguments.fromArray(scores))

        return map
    }

    override fun toString(): String {
        return "OcrResult(text=$text, box=$box, scores=$scores)"
    }
}
