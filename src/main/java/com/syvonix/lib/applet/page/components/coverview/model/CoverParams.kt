package com.syvonix.lib.applet.page.components.coverview.model

/**
 * A cover view (insert/update of image, text and scroll views). On update only the given parts
 * replace the stored ones.
 */
class CoverParams {
    var viewId: String = ""
    var parentId: String? = null
    var fixed: Boolean? = null
    var position: Position? = null
    var style: Style? = null
    var zIndex: Double? = null
    var inKeyboardAccessory: Boolean? = null
    var label: Label? = null
    var url: String? = null

    fun update(params: CoverParams) {
        params.parentId?.let { parentId = it }
        params.fixed?.let { fixed = it }
        params.position?.let { position = it }
        params.style?.let { style = it }
        params.zIndex?.let { zIndex = it }
        params.inKeyboardAccessory?.let { inKeyboardAccessory = it }
        params.label?.let { label = it }
        params.url?.let { url = it }
    }

    class Style {
        val bgColor: String = "#00000000"
        val borderColor: String? = null
        val borderWidth: Double? = null
        val borderRadius: Double? = null

        /**
         * Top, right, bottom, left.
         */
        val padding: List<Double>? = null
        val scaleX: Double? = null
        val scaleY: Double? = null
        val rotate: Double? = null
        val opacity: Double? = null
    }

    class Label {
        val content: String? = null
        val whiteSpace: String? = null
        val lineBreak: String? = null
        val fontSize: Double? = null
        val letterSpacing: Double? = null
        val textAlign: String? = null
        val color: String? = null
        val fontWeight: String? = null
        val lineHeight: Double? = null
    }
}
