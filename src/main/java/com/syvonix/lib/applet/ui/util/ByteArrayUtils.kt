/*
 * Splits byte arrays into fixed-size chunks and joins them again, always copying into new arrays.
 */
package com.syvonix.lib.applet.ui.util

fun ByteArray.split(partitionSize: Int): Array<ByteArray> {
    val arrayLength = size
    // This rounds up so a short last chunk is kept, e.g. 10 bytes with size 4 give 3 chunks of 4,
    // 4 and 2.
    val arrayCount = Math.ceil((arrayLength.toDouble() / partitionSize.toDouble())).toInt()

    var resultArray = arrayOf<ByteArray>()

    for (i in 0 until arrayCount) {
        val startIndex = i * partitionSize
        val endIndex = if (startIndex + partitionSize > arrayLength) arrayLength else (startIndex + partitionSize)

        resultArray += copyOfRange(startIndex, endIndex)
    }

    return resultArray
}

fun ByteArray.merge(another: ByteArray): ByteArray {
    val arraySize = size
    val targetArraySize = another.size

    val resultArray = ByteArray(arraySize + targetArraySize)

    System.arraycopy(this, 0, resultArray, 0, arraySize)
    System.arraycopy(another, 0, resultArray, arraySize, targetArraySize)

    return resultArray
}

fun Array<ByteArray?>.merge(): ByteArray? {
    val byteArraysSize = size
    if (byteArraysSize == 0) {
        return null
    }
    if (byteArraysSize == 1) {
        return this[0]
    }

    // Null entries after the first are skipped, but a null first entry leaves the result null
    // whatever follows.
    var resultArray = this[0]

    for (i in 1 until byteArraysSize) {
        this[i]?.let { byteArray ->
            resultArray = resultArray?.let { result ->
                result.merge(byteArray)
            }
        }
    }

    return resultArray
}
