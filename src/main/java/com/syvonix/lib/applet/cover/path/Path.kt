/*
 * A Path that remembers the end point of the last moveTo, lineTo, quadTo, cubicTo or rounded
 * corner. addRoundedCorner uses that point as the incoming direction when it fits a circular arc
 * of a given radius into the corner, using the nested ArcCalculator. addRectCycling alternates
 * clockwise and counter-clockwise rectangles, and close and reset start that alternation over at
 * clockwise. arcTo and addRect do not update startPoint.
 */
package com.syvonix.lib.applet.cover.path

import android.graphics.PointF
import android.graphics.RectF
import kotlin.math.sin
import kotlin.math.tan

/**
 * Extension of [android.graphics.Path] with additional helpful shape functions.
 */
class Path : android.graphics.Path() {
    /**
     * This is the current end point. It is updated by the overridden drawing calls and by
     * addRoundedCorner.
     */
    private val startPoint = PointF()
    private val arcCalculator = ArcCalculator(this)

    companion object {
        private val DIRECTIONS = arrayOf(
                android.graphics.Path.Direction.CW,
                android.graphics.Path.Direction.CCW
        )
    }

    private var directionIndex = 0

    override fun close() {
        super.close()
        directionIndex = 0
    }

    override fun cubicTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        super.cubicTo(x1, y1, x2, y2, x3, y3)
        startPoint.set(x3, y3)
    }

    override fun lineTo(x: Float, y: Float) {
        super.lineTo(x, y)
        startPoint.set(x, y)
    }

    override fun moveTo(x: Float, y: Float) {
        super.moveTo(x, y)
        startPoint.set(x, y)
    }

    override fun quadTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        super.quadTo(x1, y1, x2, y2)
        startPoint.set(x2, y2)
    }

    override fun reset() {
        super.reset()
        directionIndex = 0
    }

    /**
     * Adds a rounded corner to this path
     * @param cornerX x coordinate of the corner
     * @param cornerY y coordinate of the corner
     * @param controlX x coordinate of the point the path heads to after the corner
     * @param controlY y coordinate of the point the path heads to after the corner
     * @param roundRadius round corner radius
     */
    fun addRoundedCorner(cornerX: Float, cornerY: Float, controlX: Float, controlY: Float, roundRadius: Float) {
        arcCalculator.computeArc(cornerX, cornerY, controlX, controlY, roundRadius)
        // The straight edge runs up to where the arc touches the incoming leg. The arc then ends
        // on the outgoing leg.
        lineTo(arcCalculator.tangentStart.x, arcCalculator.tangentStart.y)
        arcTo(
                arcCalculator.arcBounds,
                arcCalculator.startAngle,
                arcCalculator.sweepAngle,
                false
        )
        // arcTo is not overridden, so the end point is updated by hand. This lets a following
        // corner start from the arc's end.
        startPoint.set(arcCalculator.tangentEnd)
    }

    /**
     * Successive calls alternate direction, starting with CW. Under the winding fill rule this can
     * leave overlapping areas unfilled.
     */
    fun addRectCycling(rectF: RectF) {
        addRect(rectF, DIRECTIONS[directionIndex])
        directionIndex = (directionIndex + 1) % DIRECTIONS.size
    }

    /**
     * All vectors and points are preallocated and reused, so computeArc allocates nothing. Its
     * outputs stay valid only until the next call.
     */
    private class ArcCalculator(private val path: Path) {
        var startAngle: Float = 0F
            private set
        var sweepAngle: Float = 0F
            private set

        private val pStart = PointF()
        private val pCorner = PointF()
        private val pControl = PointF()
        private val pCenter = PointF()
        val tangentStart = PointF()
        val tangentEnd = PointF()
        private val vectorA = VectorLineF()
        private val vectorB = VectorLineF()
        private val vectorC = VectorLineF()
        private val v1 = VectorLineF()
        private val v3 = VectorLineF()
        private val v2 = VectorLineF()
        val arcBounds = RectF()

        // reusable objects for signedAngle
        private val sAn1 = VectorLineF()
        private val sAn2 = VectorLineF()

        fun computeArc(cornerX: Float, cornerY: Float, controlX: Float, controlY: Float,
                       roundRadius: Float) {
            pStart.set(path.startPoint.x, path.startPoint.y)
            pCorner.set(cornerX, cornerY)
            pControl.set(controlX, controlY)
            vectorA.setFromPoints(pCorner, pStart)
            vectorB.setFromPoints(pCorner, pControl)
            // The sum of the two legs gives the direction from the corner toward the circle
            // center. When the legs have equal length, this is the bisector.
            vectorC.set(vectorA.x + vectorB.x, vectorA.y + vectorB.y)

            // angle is half the corner angle. For a right angle with radius 10, angle is 45°, so
            // lengthA is 10 / sin 45° ≈ 14.14 and lengthB is 10 / tan 45° = 10.
            val angle = vectorA.angleRadiansTo(vectorB) / 2
            val lengthA = roundRadius / sin(angle)
            // lengthB is the distance from the corner to each tangent point along the legs.
            // lengthA is the distance from the corner to the center.
            val lengthB = roundRadius / tan(angle)

            v1.set(vectorC.unit.x * lengthA, vectorC.unit.y * lengthA)
            pCenter.set(pCorner.x + v1.x, pCorner.y + v1.y)

            v3.set(vectorA.unit.x * lengthB, vectorA.unit.y * lengthB)
            tangentStart.set(pCorner.x + v3.x, pCorner.y + v3.y)

            v2.set(vectorB.unit.x * lengthB, vectorB.unit.y * lengthB)
            tangentEnd.set(pCorner.x + v2.x, pCorner.y + v2.y)

            var a1 = signedAngle(tangentStart, pCenter, roundRadius)
            val a2 = signedAngle(tangentEnd, pCenter, roundRadius)

            sweepAngle = a2 - a1
            // This wraps the sweep into the range -180 to 180 so the short way round is drawn. For
            // example, a1 = 170 and a2 = -170 give -340, which becomes 180 + (180 - 340) = 20.
            sweepAngle = when {
                sweepAngle < -180f -> 180f + (180 + sweepAngle)
                sweepAngle > 180f -> -180f - (180 - sweepAngle)
                sweepAngle == 180f -> 0f
                else -> sweepAngle
            }

            arcBounds.set(pCenter.x - roundRadius, pCenter.y - roundRadius,
                    pCenter.x + roundRadius, pCenter.y + roundRadius)

            startAngle = a1
        }

        /**
         * Returns the signed angle in degrees between the positive x axis and the vector
         * from [center] to [point]; points straight to the left of [center] give 180 degrees.
         * */
        fun signedAngle(point: PointF, center: PointF, radius: Float): Float {
            sAn1.set(radius, 0f)
            sAn2.setFromPoints(center, point)
            val thetaDeg: Float = sAn1.angleDegreesTo(sAn2)
            return when {
                sAn2.signY > 0 -> thetaDeg
                sAn2.signY < 0 -> -thetaDeg
                sAn2.signX > 0 -> 0f
                sAn2.signX < 0 -> 180f
                else -> {
                    // must be == 0
                    0f
                }
            }
        }
    }
}
