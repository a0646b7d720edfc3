package com.syvonix.lib.applet.model

import com.syvonix.lib.applet.page.components.coverview.model.Position

/**
 * Parameters of insertCanvas, updateCanvas and removeCanvas; the position is in dp.
 */
class CanvasParams(val canvasId: String?, val position: Position)
