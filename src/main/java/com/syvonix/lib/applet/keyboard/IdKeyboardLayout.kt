/*
 * Draws an in-app numeric keypad that types into a bound EditText in place of the system soft
 * keyboard. Callers set editText, and optionally keyboardHeightObserver, before show. show hides
 * and disables the system keyboard, focuses the field, and reports the keypad height after layout.
 * hide reports a height of zero. Each key's view tag holds a character code to insert, or -1 for
 * delete, which DeleteKeyTouchListener repeats while the key is held.
 */
package com.syvonix.lib.applet.keyboard

import android.content.Context
import android.text.InputType
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.bridge.KeyboardHeightListener
import java.lang.reflect.Method
import java.util.Timer
import java.util.TimerTask
import kotlin.math.pow
import kotlin.math.sqrt

internal class IdKeyboardLayout(context: Context) : FrameLayout(context) {

    var editText: EditText? = null
    var keyboardHeightObserver: KeyboardHeightListener? = null

    /**
     * Reads the inner layout's laid-out height, which is 0 until layout has run. This is why show
     * posts its report.
     */
    val keyboardHeight: Int
        get() = findViewById<LinearLayout>(R.id.keyboard)!!.height

    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_id_keyboard, this)
        val mKeyboard = findViewById<LinearLayout>(R.id.keyboard)!!
        // Making the keypad clickable lets it consume taps on the gaps between keys, so they do
        // not fall through to views beneath it.
        mKeyboard.isClickable = true
        findViewById<ImageView>(R.id.ivClose)?.setOnClickListener{
            hide()
        }
        arrayOf(
            findViewById<TextView>(R.id.b1),
            findViewById<TextView>(R.id.b2),
            findViewById<TextView>(R.id.b3),
            findViewById<TextView>(R.id.b4),
            findViewById<TextView>(R.id.b5),
            findViewById<TextView>(R.id.b6),
            findViewById<TextView>(R.id.b7),
            findViewById<TextView>(R.id.b8),
            findViewById<TextView>(R.id.b9),
            findViewById<TextView>(R.id.b0),
            findViewById<TextView>(R.id.bX),
            findViewById<ImageView>(R.id.bdel)).forEach {
            // The tag is parsed as an integer, so a key with a missing or non-numeric tag throws
            // on click.
            it?.setOnClickListener { v->
                val code = Integer.parseInt(v.tag.toString())
                if(code == -1) {
                    sendKeyDown(KeyEvent.KEYCODE_DEL)
                }else {
                    insertChar(code)
                }
            }
        }
        // The delete key keeps its click listener as well. The touch listener returns false, so a
        // tap still deletes once and holding the key adds repeats.
        findViewById<ImageView>(R.id.bdel)?.setOnTouchListener(DeleteKeyTouchListener())
    }

    /**设置键盘类型*/
    fun setKeyboardType(type: String) {
        // Only the bX key changes. Any other type string leaves it as it was, and "number" blanks
        // and disables it but keeps its old tag.
        when (type) {
            "number" -> {
                findViewById<TextView>(R.id.bX)?.let {
                    it.text = ""
                    it.isEnabled = false //不可用
                }
            }
            "digit" -> {
                findViewById<TextView>(R.id.bX)?.let {
                    it.text = "."
                    // The tag must be the character code of the shown text, because insertChar
                    // converts it straight to a char.
                    it.tag = "46"
                    it.isEnabled = true
                }
            }
            "idcard" -> {//身份证
                findViewById<TextView>(R.id.bX)?.let {
                    it.text = "X"
                    it.tag = "88"
                    it.isEnabled = true
                }
            }
        }
    }

    //将指定字符插入到EditText的光标位置
    private fun insertChar(value: Int) {
        val editText = this.editText ?: return
        val startPos = editText.selectionStart
        val endPos = editText.selectionEnd
        val editable = editText.text
        // Replaces the current selection, or inserts at the cursor when start equals end.
        editable?.replace(startPos, endPos, value.toChar().toString())
    }

    private fun sendKeyDown(code: Int, repeatCount: Int = 0) {
        val editText = this.editText ?: return
        // Delete is sent only when the field has text. KeyEvent's first argument is the action,
        // and the default 0 is ACTION_DOWN.
        if (editText.text.isNotEmpty()) {
            editText.onKeyDown(code, KeyEvent(repeatCount, code))
        }
    }

    //显示键盘
    fun show() {
        //如果系统键盘处于显示状态，将其隐藏
        editText?.let{
            hideSystemInputMethod(it)
        }
        editText?.let{
            // Disabled before requestFocus so that gaining focus does not bring up the system
            // keyboard.
            disableSystemSoftInput(it)
        }
        editText?.isFocusable = true
        editText?.isFocusableInTouchMode = true
        editText?.requestFocus()
        //放在这里判断一下，如果没获取到焦点不弹键盘
        if (editText?.hasFocus() == true) {
            visibility = View.VISIBLE
            // Posted so the height is read after the now-visible keypad has been laid out.
            post {
                keyboardHeightObserver?.onKeyboardStateChanged(keyboardHeight,0, true)
            }
        }
    }

    //隐藏键盘
    fun hide()  {
        // Notifies the observer only on a real change from visible to gone, so repeated hide calls
        // report nothing.
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
            keyboardHeightObserver?.onKeyboardStateChanged(0,0, false)
        }
    }

    private inner class DeleteKeyTouchListener : View.OnTouchListener {
        private var startX = 0f
        private  var startY = 0f
        private  var repeating = false
        private  var timer: Timer? = null

        private fun cancelRepeat() {
            startX = 0f
            startY = 0f
            repeating = false
            timer?.cancel()
            timer = null
        }

        override fun onTouch(
            view: View,
            event: MotionEvent
        ): Boolean {
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    startX = event.x
                    startY = event.y
                    timer = Timer()
                    // The Timer runs on its own thread, so each delete is posted to the UI thread.
                    // It fires first at 500 ms and then every 150 ms. Held for 1 s, it deletes at
                    // 500, 650, 800 and 950 ms, and the click adds one more on release.
                    timer?.schedule(object : TimerTask() {
                        override fun run() {
                            view.post {
                                sendKeyDown(KeyEvent.KEYCODE_DEL)
                            }
                        }

                    }, 500, 150)
                }
                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    cancelRepeat()
                }
                MotionEvent.ACTION_MOVE -> {
                    val delta = sqrt(
                        (event.x - startX).toDouble().pow(2.0) + (event.y - startY)
                            .toDouble().pow(2.0)
                    ).toFloat()
                    // Moving more than 15 px from the down point stops repeating. For example,
                    // (9,12) gives exactly 15 and keeps repeating, while (12,12) gives about 17
                    // and stops.
                    if (delta > 15) {
                        cancelRepeat()
                    }
                }
                else -> {
                }
            }
            // Returning false leaves the event to the view, so its click handling still runs.
            return false
        }
    }


    //禁用系统键盘弹出，反射调用失败时通过设置输入框类型实现
    private fun disableSystemSoftInput(view : EditText) {
        try {
            // Keeps focus without the system keyboard. On any failure the fallback TYPE_NULL also
            // blocks typing through the system keyboard.
            val method: Method = EditText::class.java.getMethod("setShowSoftInputOnFocus", Boolean::class.java)
            method.isAccessible = true
            method.invoke(view, false)
        } catch (e : Exception) {
            view.inputType = InputType.TYPE_NULL
        }
    }

    //隐藏系统键盘
    fun hideSystemInputMethod(view : View) {
        val imm = view.context.getSystemService(
            Context.INPUT_METHOD_SERVICE
        ) as InputMethodManager
        // Hides whatever system keyboard is attached to this view's window, with no flags.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

}
