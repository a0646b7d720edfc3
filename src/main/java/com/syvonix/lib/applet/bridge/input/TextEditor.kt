/*
 * Places a native EditorInput inside textEditorLayout above a page's web view, sizes it from a
 * Style given in dp, and reports its state back to the page as JSON events. show() builds the
 * input, applies its style, attaches listeners, opens the custom or system keyboard and returns
 * the new inputId through the page callback. Keyboard height callbacks then send show and height
 * events and shift the layout and web view together through translationY. Losing focus sends the
 * final value, marks the input complete and schedules a keyboard hide on one shared main-thread
 * runnable. The current input comes from textEditorManager, and mStyle, keyboardHeight and
 * lastKeyCode hold state between calls; subclasses supply parsing, layout and height through the
 * abstract hooks.
 */
package com.syvonix.lib.applet.bridge.input

import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.ShowParams
import com.syvonix.lib.applet.model.Style
import com.syvonix.lib.applet.model.UpdateParams
import com.syvonix.lib.applet.bridge.PageView
import com.syvonix.lib.applet.keyboard.IdKeyboardLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.ui.util.dip
import com.syvonix.lib.applet.ui.util.hasNavigationBar
import com.syvonix.lib.applet.ui.util.hideNavigationBar
import com.syvonix.lib.applet.ui.util.isVisible
import com.syvonix.lib.applet.ui.util.orZero
import com.syvonix.lib.applet.ui.util.px2dip
import com.syvonix.lib.applet.utils.ActivityUtils
import com.syvonix.lib.applet.utils.ColorUtils
import com.syvonix.lib.applet.utils.ThemeUtils
import com.google.gson.Gson
import org.json.JSONException
import org.json.JSONObject

/**
 * Base for the concrete editors; every method works on the one input textEditorManager currently
 * holds, not on an input passed at construction.
 */
internal abstract class TextEditor(
    val activity: FinAppHomeActivity,
    val pageCore: PageView,
    val textEditorLayout: FrameLayout
) {

    val gSon: Gson by lazy { Gson() }

    /**
     * Main-looper handler used for every delayed position adjustment and keyboard hide, so those
     * steps run on the UI thread even when queued from elsewhere.
     */
    private val handler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    private val textWatcher: TextEditorWatcher by lazy {
        TextEditorWatcher(this)
    }

    /**
     * These three getters read pageCore on each access, so they follow whatever keyboard, web view
     * and manager the page currently holds.
     */
    val keyboard: IdKeyboardLayout get() = pageCore.idKeyboard
    private val pageWebView: PageWebView get() = pageCore.pageWebView
    private val textEditorManager: TextEditorManager get() = pageCore.textEditorManager

    /**
     * Only update() and show() change this; when it is false, a positive keyboard overlap leaves
     * the current translation untouched.
     */
    var adjustPosition: Boolean = false
        private set
    /**
     * Last positive keyboard height seen, in px, seeded from the provider at construction;
     * onKeyboardHeightChanged compares new heights against it and sets it to 0 when the keyboard
     * closes.
     */
    private var keyboardHeight: Int = pageCore.keyboardHeightProvider.getHeight()
    var keyboardOpen: Boolean = false
    /**
     * Key code of the last ACTION_DOWN on the input, or -1 once sendKeyboardValue has consumed it.
     */
    private var lastKeyCode: Int = -1

    /**
     * Set by applyStyleToInput; computeOffset reads it, so a position adjustment must not run
     * before a style has been applied or the lateinit access throws.
     */
    lateinit var mStyle: Style

    /**
     * A single shared runnable: each schedule overwrites its input field, and removeCallbacks
     * cancels every pending post of it at once.
     */
    private val closeSoftKeyboardRunnable by lazy {
        object : Runnable {
            var input: EditorInput? = null
            override fun run() {
                val input = this.input
                if (input?.isCustomKeyboard == true) {
                    keyboard.hide()
                } else {
                    ActivityUtils.hideSoftInput(activity, input)
                }

                // Once the keyboard reports no height after hiding, translations are reset 20 ms
                // later so the page drops back into place.
                if (getKeyboardHeight() == 0) {
                    adjustInputPositionDelayed(0, 20)
                }
            }
        }
    }

    /**
     * ADJUST_NOTHING stops the window from resizing for the keyboard; this class moves the views
     * itself through applyTranslation instead.
     */
    private fun prepareWindow() {
        pageCore.releaseWindowLock()

        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)

        // 额外隐藏导航栏
        if (activity.hasNavigationBar()) {
            activity.hideNavigationBar()
        }
    }

    fun getCurrentInput(): EditorInput = textEditorManager.editText

    fun getInputId(): Long = getCurrentInput().inputId

    /**
     * Returns null when the input is not focused, so callers cannot mistake a stale selection for
     * a live one.
     */
    fun getSelectionRange(): Pair<Int, Int>? {
        return if (getCurrentInput().hasFocus()) {
            getCurrentInput().selectionStart to getCurrentInput().selectionEnd
        } else null
    }

    /**
     * Despite the name, this posts the keyboard-hide runnable 200 ms later;
     * handleKeyboardVisibility can cancel it if another input of the same keyboard kind opens
     * first.
     */
    private fun scheduleInputShow(input: EditorInput) {
        closeSoftKeyboardRunnable.input = input
        handler.postDelayed(closeSoftKeyboardRunnable, 200)
    }

    /**
     * Only inputs still shown or about to show report; an input already completed returns early,
     * so the complete event is not sent twice. A zero height event is sent first, then the
     * complete event.
     */
    private fun dispatchInputValue(input: EditorInput) {
        if (!input.isShow && !input.isPreShow) {
            return
        }

        val inputId = input.inputId
        val cursor = input.selectionStart
        val value = input.text?.toString() ?: ""
        dispatchKeyboardHeightChange(inputId, 0, cursor, value)
        dispatchKeyboardComplete(input, inputId, cursor, value)
    }

    /**
     * A pending hide is cancelled only when the new input uses the same keyboard kind as the last
     * scheduled one; switching from the system to the custom keyboard lets the system hide still
     * run.
     */
    private fun handleKeyboardVisibility(input: EditorInput) {
        val customKeyboard = input.isCustomKeyboard
        val lastShowInput = closeSoftKeyboardRunnable.input
        if (lastShowInput != null) {
            if (customKeyboard == lastShowInput.isCustomKeyboard) {
                handler.removeCallbacks(closeSoftKeyboardRunnable)
            }
        }

        if (input.isCustomKeyboard) {
            keyboard.show()
        } else {
            keyboard.hide()
            ActivityUtils.showSoftInput(input)
        }
    }

    /**
     * A custom keyboard counts only while visible, e.g. a hidden custom keyboard yields 0 even if
     * the provider still reports the system keyboard.
     */
    fun getKeyboardHeight(): Int {
        return if (getCurrentInput().isCustomKeyboard) {
            if (keyboard.visibility == View.VISIBLE) {
                keyboard.keyboardHeight
            } else 0
        } else {
            pageCore.keyboardHeightProvider.getHeight()
        }
    }

    @Synchronized
    open fun update(params: String?, callbackId: String? = null): UpdateParams? {
        getUpdateParams(params)?.also {
            // 不是同一个输入框
            if (getInputId() != it.inputId) return null

            it.adjustPosition?.apply { adjustPosition = this }

            prepareWindow()

            // 先设置 placeholder 的颜色
            it.placeholderStyle?.apply {
                applyHintTextColor(getCurrentInput(), color)
            }

            // 然后再设置 holdKeyboard
            it.holdKeyboard?.apply {
                applyHoldKeyboard(getCurrentInput(), this)
            }

            // 其次再设置 style
            // 注意，style 会设置的颜色有 font 和 backgroundColor
            it.style?.apply {
                applyStyle(this)
            }

            // 接着处理 value 的值
            it.value?.apply {
                replaceInputValue(this)
            }

            // 最后处理 cursor
            it.cursor?.also {
                val length = getCurrentInput().text.length
                // A cursor outside 0..length is ignored. A cursor equal to length places it at
                // the end of the text.
                if (it in 0..length) getCurrentInput().setSelection(it)
            }

            return it
        }
        return null
    }

    /**
     * The watcher is detached for the clear and append and reattached afterwards, so the watcher
     * is not attached while this programmatic replacement is made.
     */
    private fun replaceInputValue(newValue: String) {
        textWatcher.detach()
        getCurrentInput().text.clear()
        getCurrentInput().append(newValue)
        textWatcher.attach(getCurrentInput())
    }

    /**
     * Does nothing unless canShow accepts the params; every field used below comes from
     * showParams, which the subclass is expected to have filled from them.
     */
    open fun show(type: EditorInput.EditorType, params: String?, callbackId: String?) {
        FinAppTrace.d("TextEditor", "show $params, $callbackId, ${getInputId()}")
        if (!canShow(params)) return

        showParams.apply {
            // With no inputId supplied, the current time in milliseconds becomes the id returned
            // to the page.
            val _inputId = inputId ?: System.currentTimeMillis()
            val input = EditorInput(activity, _inputId, type).also {
                textEditorManager.attachEditText(it)
                // The layout stays hidden until a keyboard height arrives or the show event is
                // dispatched.
                textEditorLayout.visibility = View.GONE
                this@TextEditor.adjustPosition = this@apply.adjustPosition
                prepareWindow()

                it.typeface = Typeface.SANS_SERIF

                layoutInput(it)
                initInput(it)

                // The length filter replaces the whole filters array, dropping any filter
                // initInput may have set.
                val hasMaxLength = maxLength > 0
                if (hasMaxLength) {
                    val inputFilter = InputFilter.LengthFilter(maxLength)
                    it.filters = arrayOf(inputFilter)
                }
                // An empty placeholder becomes a single space so the size span below has at least
                // one character to cover.
                val stringHint = if (placeholder.isEmpty()) " " else placeholder

                placeholderStyle.apply {
                    applyHintTextColor(it, color)
                }

                SpannableString(stringHint).apply {
                    // The second argument marks the placeholder font size as dp, not px.
                    val sizeSpan = AbsoluteSizeSpan(placeholderStyle.fontSize.toInt(), true)
                    setSpan(sizeSpan, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }.also(it::setHint)

                defaultValue.also { value ->
                    it.setText(value)

                    val length = value.length
                    // Selection is set after a post, once the text is laid out; the text length is
                    // passed as the limit and a cursor below -1 is raised to -1.
                    setSelectionDelayed(
                        it,
                        length,
                        selectionStart,
                        selectionEnd ?: it.text.length,
                        Math.max(cursor, -1)
                    )
                }

                // Passing update = false sets the layout size without triggering a position
                // adjustment, since no keyboard is up yet.
                applyStyleToInput(it, style, false)
                it.setPadding(0, 0, 0, 0)

                it.setOnFocusChangeListener { _, hasFocus ->
                    handleFocusChange(it, hasFocus)
                }

                // Returning false lets the key reach the editor. A delete on empty text or at
                // position 0 changes nothing, so the value is sent here with the backspace flag
                // instead.
                it.setOnKeyListener { view, i, keyEvent ->
                    if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                        lastKeyCode = i;

                        if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                            val text = it.text
                            if (text.isEmpty() || it.selectionStart == 0) {
                                sendKeyboardValue(it, text.toString(), true)
                            }
                        }
                    }
                    false
                }

                // When a max length is set and a commit fills it, the current value is sent, since
                // further typing is cut off by the filter.
                it.addInputCallback(object : InputWatchers.Listeners.TextChangeListener {
                    override fun onTextCommitted(text: CharSequence?, newCursorPosition: Int) {
                        if (!hasMaxLength) return
                        val text = it.text
                        if (text != null && text.length >= maxLength) {
                            sendKeyboardValue(it, text.toString(), false)
                        }
                    }
                })
                // The subclass hook and the text watcher run last, after setText, so the default
                // value is already in place when they attach.
                attachInput(it)
                textWatcher.attach(it)
            }

            textEditorLayout.removeAllViews()
            // Any earlier input view is removed first, so the layout only ever holds one input,
            // filling it in both dimensions.
            textEditorLayout.addView(input, FrameLayout.LayoutParams(-1, -1))

            // 先处理 holdKeyboard
            applyHoldKeyboard(input, holdKeyboard)
            // 再弹出键盘
            FinAppTrace.d("TextEditor", "openSoftKeyboard $_inputId")
            handleKeyboardVisibility(input)

            val json = JSONObject()
            try {
                json.put("inputId", _inputId)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            // Only the inputId is returned; a JSONException while putting it is printed and an
            // empty object is sent.
            pageCore.invokeCallbackHandler(callbackId, json.toString())
        }
    }

    /**
     * 根据键盘高度调整输入框位置，调整方式是修改 webview 容器和 webview 的 translationY
     * @param kbHeight Int 键盘高度
     */
    private fun adjustInputPosition(kbHeight: Int) {

        // A positive overlap translates only when adjustPosition is true, while zero always resets
        // both translations.
        fun applyKeyboardHeight(kbHeight: Int) {
            if (kbHeight > 0f) {
                if (adjustPosition)
                    applyTranslation(kbHeight)
            } else {
                applyTranslation(0)
            }
        }

        // Computes how far the keyboard area overlaps the input's bottom. For example, content
        // 2000 px, web view top 300, topMargin 400, input height 100 give 1200 px below the input.
        // With a 20 px margin, a 900 px keyboard and a 100 px accessory the area is 1020, so the
        // diff is 0. A 1200 px keyboard gives 1320, so the diff is 120 and the views move up by
        // 120 px.
        fun computeOffset(accessoryHeight: Int) {

            val decorView = activity.window.decorView
            val contentView = decorView.findViewById<View>(android.R.id.content)!!
            val contentViewHeight = contentView.height
            val location = IntArray(2)
            pageWebView.getLocationOnScreen(location)

            // 还原成未+ translation后的top
            val inputTopToContentViewTop = location[1] - pageWebView.translationY.toInt()

            // input 的高度
            val inputContentHeight: Int = getInputHeight(getCurrentInput())

            // 输入框容器的 topMargin
            val webViewTop = (textEditorLayout.layoutParams as FrameLayout.LayoutParams).topMargin
            val marginTop = webViewTop

            var marginTopConvert = marginTop

            // Runs only when the style carries both offsetTop and scrollY: the input's visible
            // bottom is offsetTop - scrollY + its height, measured from the web view top.
            mStyle.offsetTop?.also { offsetTop ->
                mStyle.scrollY?.also { scrollY ->
                    val offsetTopPx = activity.dip(offsetTop)
                    val scrollYPx = activity.dip(scrollY)

                    val inputBottomToKbTop =
                        contentViewHeight - inputTopToContentViewTop
                    val inputOverLay = offsetTopPx - scrollYPx + inputContentHeight

                    // A negative value means the input lies above the visible web view; the web
                    // view is scrolled back and topMargin is set so the input sits at its
                    // unscrolled offset or just above the content bottom.
                    if (inputOverLay < 0) {
                        // 输入框底部在可视区域上方，向上滚动 webView
                        if (scrollYPx < inputBottomToKbTop - inputOverLay) {
                            pageWebView.scrollBy(0, -scrollYPx)
                            marginTopConvert = offsetTopPx
                        } else {
                            pageWebView.scrollBy(0, -(inputBottomToKbTop - inputOverLay))
                            marginTopConvert = inputBottomToKbTop - inputContentHeight
                        }
                        (textEditorLayout.layoutParams as FrameLayout.LayoutParams).topMargin =
                            marginTopConvert
                    } else if (offsetTopPx - scrollYPx > inputBottomToKbTop) {
                        //如果marginTop在屏幕下方，则直接进行滚动
                        pageWebView.scrollBy(
                            0,
                            inputOverLay - inputBottomToKbTop
                        )
                        marginTopConvert = inputBottomToKbTop - inputContentHeight
                        (textEditorLayout.layoutParams as FrameLayout.LayoutParams).topMargin =
                            marginTopConvert
                    }
                }
            }

            // marginBottom is the wanted gap above the keyboard; it is clamped to the space
            // actually below the input and to at least 0.
            val cursorSpacing = activity.dip(mStyle.marginBottom)

            val inputBottomToContentViewBottom =
                contentViewHeight - inputTopToContentViewTop - marginTopConvert - inputContentHeight
            val cursorSpacingToKeyboardArea = Math.min(
                cursorSpacing,
                inputBottomToContentViewBottom
            ).let {
                Math.max(0, it)
            }

            val keyboardAreaHeight = kbHeight + accessoryHeight + cursorSpacingToKeyboardArea

            val diff = Math.max(
                keyboardAreaHeight - inputBottomToContentViewBottom,
                0
            )

            FinAppTrace.d(
                "TextEditor", "inputTopToContentViewTop: ${marginTopConvert + inputTopToContentViewTop}, " +
                        "inputContentHeight: $inputContentHeight," +
                        "inputBottomToContentViewBottom: $inputBottomToContentViewBottom, " +
                        "cursorSpacing: $cursorSpacing, " +
                        "cursorSpacingToKeyboardArea: $cursorSpacingToKeyboardArea, " +
                        "keyboardAreaHeight: $keyboardAreaHeight, " +
                        "diff: $diff"
            )

            applyKeyboardHeight(diff)
        }

        // The accessory item for this input wins over the confirm bar; either one's height is
        // added to the keyboard height before the overlap is measured.
        if (kbHeight > 0) {
            val accessoryItem = pageCore.getAccessoryItem(getInputId())
            if (accessoryItem != null && accessoryItem.isVisible()) {
                computeOffset(accessoryItem.height)
            } else if (hasConfirmBar()) {
                computeOffset(pageCore.textAreaConfirmBar.height)
            } else {
                computeOffset(0)
            }
        } else {
            applyKeyboardHeight(0)
        }
    }

    /**
     * Both views move by the same amount so the native input stays over the same spot of the page.
     */
    private fun applyTranslation(kbHeight: Int) {
        if (kbHeight > 0) {
            val translation = (-kbHeight).toFloat()
            textEditorLayout.translationY = translation
            pageWebView.translationY = translation
        } else {
            textEditorLayout.translationY = 0f
            pageWebView.translationY = 0f
        }
    }

    /**
     * Subclass hooks: canShow gates show(), getUpdateParams parses update(), showParams feeds
     * show() and the data field of every value event, and getInputHeight and hasConfirmBar feed
     * the overlap calculation.
     */
    abstract fun canShow(params: String?): Boolean

    abstract fun getUpdateParams(params: String?): UpdateParams?

    abstract val showParams: ShowParams

    abstract fun initInput(input: EditorInput)

    abstract fun layoutInput(input: EditorInput)

    abstract fun setInputValue(input: EditorInput, value: String?)

    abstract fun setInputType(input: EditorInput, isPassword: Boolean? = null, type: String? = null)

    abstract fun setConfirmType(input: EditorInput, confirmType: String? = null)

    abstract fun attachInput(input: EditorInput)

    abstract fun isFixedHeight(): Boolean

    abstract fun getInputHeight(input: EditorInput): Int

    abstract fun hasConfirmBar(): Boolean

    abstract fun resetInput()

    /**
     * Sends the height and show events once per input: after dispatchKeyboardShow marks it shown,
     * later calls return early. The height is converted from px to dp first.
     */
    private fun onKeyboardHeight(input: EditorInput, keyboardHeight: Int) {
        if (input.isShow) {
            return
        }

        val inputId = input.inputId
        val cursor = input.selectionStart
        val value = input.text?.toString() ?: ""
        val height = activity.px2dip(keyboardHeight).toInt()
        dispatchKeyboardHeightChange(inputId, height, cursor, value)
        dispatchKeyboardShow(input, input.inputId, height)
    }

    /**
     * The flag goes to the input when one is given and always to the page.
     */
    private fun applyHoldKeyboard(input: EditorInput?, holdKeyboard: Boolean) {
        input?.also { it.setHoldKeyboard(holdKeyboard) }
        pageCore.setHoldKeyboard(holdKeyboard)
    }

    /**
     * From API 29, a black text colour is drawn white when both the system theme and the app
     * config are dark. The pattern matches "#" plus up to two word characters and six zeros, e.g.
     * "#000000" or "#FF000000".
     */
    private fun applyTextColor(input: EditText, colorString: String) {
        if (Build.VERSION.SDK_INT >= 29) {
            val isSystemDarkMode = ThemeUtils.getThemeMode(activity) == "dark"
            val isAppDarkMode = pageCore.appConfig.darkMode
            val isBlack = "^#\\w{0,2}0{6}$".toRegex().matches(colorString)
            if (isSystemDarkMode && isAppDarkMode && isBlack) {
                input.setTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                input.setTextColor(ColorUtils.parseColor(colorString))
            }
        } else {
            input.setTextColor(ColorUtils.parseColor(colorString))
        }
    }

    private fun applyStyle(style: Style) {
        applyStyleToInput(getCurrentInput(), style, true)
    }

    /**
     * Stores the style for later offset calculation, then applies colour, rounded background,
     * textAlign through the subclass hook and font size. Margins and size are converted from dp.
     */
    private fun applyStyleToInput(input: EditorInput, style: Style, update: Boolean) {
        this.mStyle = style

        applyTextColor(input, style.color)
        setBackgroundCorners(
            input,
            style.backgroundColor,
            style.borderTopLeftRadius.orZero(),
            style.borderTopRightRadius.orZero(),
            style.borderBottomRightRadius.orZero(),
            style.borderBottomLeftRadius.orZero()
        )
        setInputValue(input, style.textAlign)
        input.textSize = style.fontSize

        (textEditorLayout.layoutParams as FrameLayout.LayoutParams).also {

            it.leftMargin = activity.dip(style.left)
            val styleHeight = activity.dip(style.top)

            it.width = activity.dip(style.width)
            val height = activity.dip(style.height)

            val maxHeight = style.maxHeight
            if (maxHeight != null && maxHeight > 0) {
                input.maxHeight = activity.dip(maxHeight)
            }
            // On update, a fixed-height editor keeps its current height, and the new geometry is
            // re-fitted to the keyboard after 20 ms.
            if (update) {
                if (!isFixedHeight()) it.height = height
                it.topMargin = styleHeight
                input.requestLayout()

                adjustInputPositionDelayed(getKeyboardHeight(), 20)
            } else {
                // On first show, a fixed-height editor wraps its content instead of using the
                // style height.
                it.height = if (isFixedHeight()) ViewGroup.LayoutParams.WRAP_CONTENT else height
                it.topMargin = styleHeight
            }
        }
    }

    /**
     * Here maxLength is the text length. Start below -1, or above the length, places the cursor at
     * end clamped to 0..length, with a negative end meaning the end of the text. Start of exactly
     * -1 uses cursor instead, where a cursor beyond the length goes to 0. Any other start selects
     * start to end; for example, start 2, end 5 and length 3 select 2..3.
     */
    private fun setSelectionDelayed(view: EditText, maxLength: Int, start: Int, end: Int, cursor: Int) {
        view.post {
            when {
                start < -1 -> {
                    if (end < -1) {
                        view.setSelection(maxLength) //end < -1
                    } else {
                        if (end < 0) {
                            view.setSelection(maxLength) //end < 0
                        } else if (end > maxLength) {
                            view.setSelection(maxLength) //end > maxLength
                        } else {
                            view.setSelection(end) //0 <= end <= maxLength
                        }
                    }
                }

                start < 0 -> {
                    if (cursor < -1) {
                        view.setSelection(maxLength) //cursor < -1
                    } else {
                        if (cursor < 0) {
                            view.setSelection(maxLength) //cursor < 0
                        } else if (cursor > maxLength) {
                            view.setSelection(0) //cursor > maxLength
                        } else {
                            view.setSelection(cursor) //0 <= cursor <= maxLength
                        }
                    }
                }

                start > maxLength -> {
                    if (end < -1)
                        view.setSelection(maxLength) //end < -1
                    else if (end < 0)
                        view.setSelection(maxLength) //end < 0
                    else if (end > maxLength)
                        view.setSelection(maxLength) //end > maxLength
                    else
                        view.setSelection(end) //0 <= end <= maxLength
                }

                else -> {
                    if (end < -1)
                        view.setSelection(start, maxLength) //end < -1
                    else if (end < 0)
                        view.setSelection(start, maxLength) //end < 0
                    else if (end > maxLength)
                        view.setSelection(start, maxLength) //end > maxLength
                    else
                        view.setSelection(start, end) //0 <= end <= maxLength
                }
            }
        }
    }

    /**
     * Radii arrive in dp and are converted to px; GradientDrawable takes them as x,y pairs
     * clockwise from the top-left corner.
     */
    fun setBackgroundCorners(
        editText: EditText, backgroundColorString: String,
        topLeftRadius: Float?,
        topRightRadius: Float?,
        bottomRightRadius: Float?,
        bottomLeftRadius: Float?
    ) {
        val backgroundColor = ColorUtils.parseColor(backgroundColorString)

        val dpTopLeft = activity.dip(topLeftRadius.orZero()).toFloat()
        val dpTopRight = activity.dip(topRightRadius.orZero()).toFloat()
        val dpBottomRight = activity.dip(bottomRightRadius.orZero()).toFloat()
        val dpBottomLeft = activity.dip(bottomLeftRadius.orZero()).toFloat()

        val gradientDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadii = floatArrayOf(
                dpTopLeft, dpTopLeft,
                dpTopRight, dpTopRight,
                dpBottomRight, dpBottomRight,
                dpBottomLeft, dpBottomLeft
            )
            setColor(backgroundColor)
        }

        editText.background = gradientDrawable
    }

    /**
     * State 2 resets the manager; any other state clears the translation, sends the current value
     * and re-fits the input 200 ms later.
     */
    fun onKeyboardStateChange(keyboardHeight: Int, keyboardState: Int) {
        if (keyboardState == 2) {
            textEditorManager.reset()
        } else {
            applyTranslation(0)
            sendKeyboardValue(getCurrentInput(), getCurrentInput().text?.toString() ?: "", false)
            pageCore.postDelayed({ adjustInputPositionDelayed(getKeyboardHeight(), 20) }, 200)
        }
    }

    /**
     * Heights are in px. A positive height that differs from an earlier positive one is reported
     * as a height change. An input still pre-showing gets its first show event, and the accessory
     * bar is updated.
     */
    fun onKeyboardHeightChanged(height: Int) {
        val input = getCurrentInput()
        val inputId = input.inputId
        FinAppTrace.d("TextEditor", "onKeyboardHeightChanged $inputId, $height")
        if (height > 0) {
            if (keyboardHeight > 0 && keyboardHeight != height) {
                dispatchKeyboardHeight(input, height)
            }

            if (input.hasInput() && input.isPreShow) {
                onKeyboardHeight(input, height)
            }

            this.keyboardHeight = height
            textEditorLayout.visibility = View.VISIBLE

            pageCore.handleKeyboardAccessory(inputId, height, hasConfirmBar())

            adjustInputPositionDelayed(height, 20)
        } else {
            // A zero height blurs the input, unless it uses the custom keyboard and that keyboard
            // is still visible and bound to it, because then only the system keyboard closed.
            keyboardHeight = 0
            if (input.isCustomKeyboard) {
                if (!(keyboard.editText == input && keyboard.visibility == View.VISIBLE)) {
                    textEditorLayout.visibility = View.GONE
                    pageCore.onInputBlur(inputId)
                    adjustInputPositionDelayed(height, 20)
                }
            } else {
                textEditorLayout.visibility = View.GONE
                pageCore.onInputBlur(inputId)
                adjustInputPositionDelayed(height, 20)
            }
        }
    }

    private fun handleFocusChange(editText: EditorInput, hasFocus: Boolean) {
        val inputId = editText.inputId
        val hasInput = editText.hasInput()
        FinAppTrace.d("TextEditor", "onFocusChange $inputId, $hasInput, $hasFocus")
        // Focus changes on an input without input are ignored.
        if (!hasInput) return

        if (hasFocus) {
            val keyboardHeight = getKeyboardHeight()
            if (keyboardHeight > 0) {
                onKeyboardHeight(editText, keyboardHeight)
                adjustInputPositionDelayed(keyboardHeight, 20)
            }
        } else {

            // Unless holdKeyboard is set, losing focus schedules the keyboard hide before the
            // value and complete events are sent.
            if (!editText.isHoldKeyboard()) {
                scheduleInputShow(editText)
            }

            dispatchInputValue(editText)
        }
    }

    /**
     * A delay below 1, the default, adjusts right away; otherwise the adjustment is queued on the
     * main handler with the height captured now.
     */
    fun adjustInputPositionDelayed(kbHeight: Int, delay: Long = -1L) {
        // delay < 1 时立即调整
        if (delay < 1) {
            adjustInputPosition(kbHeight)
        } else {
            handler.postDelayed({ adjustInputPosition(kbHeight) }, delay)
        }
    }

    /**
     * Reports a new height in dp while the keyboard stays open, together with the current cursor
     * and text.
     */
    private fun dispatchKeyboardHeight(input: EditorInput, keyboardHeight: Int) {
        val inputId = input.inputId
        val cursor = input.selectionStart
        val value = input.text?.toString() ?: ""

        var height = keyboardHeight
        height = activity.px2dip(height).toInt()
        dispatchKeyboardHeightChange(inputId, height, cursor, value)
    }

    private fun dispatchKeyboardShow(input: EditorInput, inputId: Long, height: Int) {
        input.markShow()
        onKeyboardEvent("custom_event_onKeyboardShow", inputId, height)
        textEditorLayout.visibility = View.VISIBLE
    }

    /**
     * Marks the input complete, hides the layout, clears the page's hold flag and detaches the
     * watcher, so later edits to this input are not watched.
     */
    private fun dispatchKeyboardComplete(input: EditorInput, inputId: Long, cursor: Int, value: String) {
        input.markComplete()
        textEditorLayout.visibility = View.GONE
        pageCore.clearHoldKeyboard()
        textWatcher.detach()
        onKeyboardEvent("custom_event_onKeyboardComplete", inputId, 0, cursor, value)
    }

    private fun dispatchKeyboardHeightChange(inputId: Long, height: Int, cursor: Int, value: String) {
        onKeyboardEvent("custom_event_onkeyboardheightchange", inputId, height, cursor, value)
    }

    /**
     * putOpt skips null values, so the show event carries only inputId and height, while the
     * height and complete events also carry the cursor and text.
     */
    private fun onKeyboardEvent(
        event: String, inputId: Long, height: Int, cursor: Int? = null, value: String? = null
    ) {
        val json = JSONObject()
        try {
            json.put("inputId", inputId)
            json.put("height", height)
            json.putOpt("cursor", cursor)
            json.putOpt("value", value)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
        val params = json.toString()
        FinAppTrace.d("TextEditor", "$event : $params")
        sendEvent(event, params)
    }

    /**
     * Sends the input's current text.
     */
    fun sendKeyboardValue(editText: EditorInput) {
        sendKeyboardValue(editText, editText.text?.toString() ?: "", false)
    }

    /**
     * keyCode 8 is added when the caller flags a backspace or the last key down was delete.
     * lastKeyCode is then reset, so one delete key press is reported only once.
     */
    fun sendKeyboardValue(editText: EditorInput, value: String, isBackspace: Boolean) {
        val json = JSONObject()
        try {
            json.put("inputId", editText.inputId)
            json.put("value", value)
            json.put("cursor", editText.selectionStart)
            json.put("isTongceng", false)
            json.put("data", showParams.data)
            if (isBackspace) {
                json.put("keyCode", 8)
            } else if (lastKeyCode == KeyEvent.KEYCODE_DEL) {
                json.put("keyCode", 8)
            }
            lastKeyCode = -1;
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        val params = json.toString()
        // The same payload goes both to the activity, keyed by the web view's id, and to the
        // page's subscribe handler.
        subscribe("custom_event_setKeyboardValue", params, null)
        sendEvent("custom_event_setKeyboardValue", params)
    }

    fun sendEvent(event: String, params: String) {
        pageCore.notifySubscribeHandler(event, params)
    }

    fun subscribe(register: String, params: String, callback: ValueCallback<String>?) {
        activity.subscribeHandler(register, params, pageWebView.viewId, callback)
    }

    /**
     * Follows the same dark-mode rule as applyTextColor, but for the placeholder colour.
     */
    private fun applyHintTextColor(input: EditText, colorString: String) {
        if (Build.VERSION.SDK_INT >= 29) {
            val isSystemDarkMode = ThemeUtils.getThemeMode(activity) == "dark"
            val isAppDarkMode = pageCore.appConfig.darkMode
            val isBlack = "^#\\w{0,2}0{6}$".toRegex().matches(colorString)
            if (isSystemDarkMode && isAppDarkMode && isBlack) {
                input.setHintTextColor(ColorUtils.parseColor("#FFFFFF"))
            } else {
                input.setHintTextColor(ColorUtils.parseColor(colorString))
            }
        } else {
            input.setHintTextColor(ColorUtils.parseColor(colorString))
        }
    }

}
