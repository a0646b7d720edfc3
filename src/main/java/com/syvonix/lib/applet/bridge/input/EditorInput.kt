/*
 * An edit view that records which page field it serves, through inputId and type, and where that
 * field is in a show cycle. The secondary constructor starts the cycle in PRE_SHOW, and markShow
 * and markComplete move it forward; nothing here returns it to IDLE.
 */
package com.syvonix.lib.applet.bridge.input

import android.content.Context
import android.util.AttributeSet

internal class EditorInput constructor(
    context: Context,
    attrs: AttributeSet? = null
) : InputWatchers(context, attrs) {

    companion object {
    }

    enum class EditorType {
        INPUT, TEXTAREA
    }

    /**
     * 状态机
     */
    enum class EditorState {
        IDLE,
        PRE_SHOW,
        SHOW,
        COMPLETE
    }
    /**
     * -1 means no field is attached, and hasInput checks for it.
     */
    var inputId: Long = -1
    private var state: EditorState = EditorState.IDLE
    var customKeyboard: Boolean = false
    /**
     * Only the secondary constructor sets this, so an instance built without a type throws when it
     * is read; hasInput guards against that with isInitialized.
     */
    lateinit var type: EditorType
        private set

    val isPreShow: Boolean
        get() = state == EditorState.PRE_SHOW


    val isShow: Boolean
        get() = state == EditorState.SHOW

    val isCustomKeyboard: Boolean
        get() = customKeyboard

    constructor(context: Context, inputId: Long, type: EditorType) : this(context) {
        this.inputId = inputId
        this.type = type
        this.state = EditorState.PRE_SHOW
    }


    fun markComplete() {
        this.state = EditorState.COMPLETE
    }

    fun markShow() {
        this.state = EditorState.SHOW
    }

    fun hasInput(): Boolean {
        return inputId != -1L && this::type.isInitialized
    }
}
