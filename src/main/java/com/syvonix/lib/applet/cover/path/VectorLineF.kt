/*
 * A mutable 2D vector that stores its length and unit vector, both recomputed on every set. Angles
 * come from the normalized dot product and are unsigned, in the range 0 to π. The Path corner code
 * obtains a sign separately through signX and signY.
 */
package com.syvonix.lib.applet.cover.path

import android.graphics.PointF
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.pow
import kotlin.math.sqrt

class VectorLineF(x: Float, y: Float) {

    constructor() : this(0f, 0f)

    var x = 0f
        private set
    var y = 0f
        private set
    var length = 0f
        private set
    val unit = PointF()

    /**
     * Runs after the property initializers above, so unit already exists when set writes the
     * constructor values.
     */
    init {
        set(x, y)
    }

    val signX: Int
        get() = if (x == 0f) 0 else (x / abs(x)).toInt()

    val signY: Int
        get() = if (y == 0f) 0 else (y / abs(y)).toInt()

    override fun toString(): String {
        return "VectorLineF(x=$x, y=$y)"
    }

    private fun computeLength(): Float {
        return sqrt(x.toDouble().pow(2).toFloat() + y.toDouble().pow(2).toFloat())
    }

    fun dot(line: VectorLineF): Float {
        return x * line.x + y * line.y
    }

    fun angleRadiansTo(line: VectorLineF): Float {
        // The ratio is clamped because float rounding can push it slightly past ±1, where acos has
        // no value. For example, (1, 0) and (0, 1) give acos(0) = π/2.
        return acos((dot(line) / (computeLength() * line.computeLength())).coerceIn(-1f, 1f))
    }

    fun set(x: Float, y: Float) {
        this.x = x
        this.y = y
        length = computeLength()
        // unit is divided by length, so it points the same way as the vector and has length 1.
        unit.set(x / length, y / length)
    }

    fun setFromPoints(from: PointF, to: PointF) {
        set(to.x - from.x, to.y - from.y)
    }

    fun angleDegreesTo(line: VectorLineF): Float {
        return Math.toDegrees(angleRadiansTo(line).toDouble()).toFloat()
    }
}
