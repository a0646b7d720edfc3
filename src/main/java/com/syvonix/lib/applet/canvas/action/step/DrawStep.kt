package com.syvonix.lib.applet.canvas.action.step

import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.draw.CanvasPaint

/**
 * 具体的绘制步骤
 */
interface DrawStep {

    /**
     *  有些Step在[Canvas.draw]之前执行状态变更 (如：translate/setMatrix/clipPath/clipRect)
     */
    fun attach(paint: CanvasPaint)

    /**
     * 所有状态回退
     */
    fun detach(paint: CanvasPaint)

    /**
     * 执行绘制操作(仅包含影响绘制结果的参数,不含状态变更如：translate/setMatrix/clipPath/clipRect)
     */
    fun draw(canvas: Canvas, paint: CanvasPaint)

    /**
     * 释放资源
     */
    fun release()
}
