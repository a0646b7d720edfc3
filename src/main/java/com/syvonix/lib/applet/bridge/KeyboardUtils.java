/*
 * Keeps the activity's layout above the soft keyboard by growing the bottom padding of the content
 * frame's first child, instead of letting the system resize the window. register creates one
 * shared instance and attaches a global layout listener to the window's content frame. On each
 * layout pass the listener measures how much of the window bottom is hidden and, when that
 * changes, sets the padding to the original value plus the keyboard height. Bar heights come from
 * system dimension resources through the static application field, which initialize sets. onPause
 * detaches the listener and restores the saved padding, and onResume attaches it again.
 */
package com.syvonix.lib.applet.bridge;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

/**
 * 虚拟键盘工具类
 */
public class KeyboardUtils {

    private static final String TAG = "a";
    public static Application application;
    private static KeyboardUtils instance;
    /**
     * Static bottom offset seen while no keyboard is open, such as the navigation bar, which
     * getKeyboardHeight subtracts from later measurements.
     */
    private static int keyboardHeight = 0;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private View contentView;
    private boolean registered = false;
    /**
     * Bottom padding of the content child before any keyboard adjustment, saved at attach time so
     * onPause can put it back.
     */
    private int basePaddingBottom;

    /**
     * Construction does no work; attaching happens in initialize so it can be repeated after
     * unregister.
     */
    private KeyboardUtils(Activity activity) {
    }

    private void initialize(Activity activity) {
        application = activity.getApplication();
        attachLayoutListener(activity);
    }

    /**
     * Scans only the decor view's direct children for one whose resource entry name is
     * navigationBarBackground. Children without an id are skipped because getResourceEntryName
     * cannot resolve View.NO_ID.
     */
    public static boolean hasNavigationBar(Window window) {
        View view = window.getDecorView();
        ViewGroup decor = view != null ? (ViewGroup) view : null;
        if (decor != null) {
            int size = decor.getChildCount();
            for (int i = 0; i < size; i++) {
                decor.getChildAt(i).getContext().getPackageName();
                if (decor.getChildAt(i).getId() != View.NO_ID) {
                    if ("navigationBarBackground".equals(decor.getContext().getResources().getResourceEntryName(decor.getChildAt(i).getId()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public void attachLayoutListener(Activity activity) {
        applyLayoutListener(activity.getWindow());
    }

    /**
     * 监听虚拟键盘
     */
    public static void register(Activity activity) {
        // One instance serves every activity; the activity passed here is used only to attach, not
        // stored.
        if (instance == null) {
            instance = new KeyboardUtils(activity);
        }
        if (!instance.registered) {
            instance.initialize(activity);
        }
    }

    /**
     * Returns the keyboard height alone. For example, with a 126px navigation bar and a 63px
     * status bar, a closed-keyboard offset of 126 is at most 189, so it is stored as the baseline
     * and 0 is returned; a later offset of 900 then yields 900 - 126 = 774.
     */
    private int getKeyboardHeight(Window window) {
        //有时候拿不到Navigationbarheight时，keyboardShowHeight为屏幕高度，当显示虚拟键盘是也为屏幕高度时，两个值为同一值，导致keyboard最后显示高度为0；
        if (keyboardHeight == 0 && hasNavigationBar(window)) {
            keyboardHeight = getNavigationBarHeight();
        }

        View decorView = window.getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);

        // The hidden part is the distance between the decor view's bottom and the bottom of the
        // visible display frame, taken as an absolute value.
        int keyboardShowHeight = Math.abs(decorView.getBottom() - rect.bottom);

        if (keyboardShowHeight <= getNavigationBarHeight() + getStatusBarHeight()) {
            keyboardHeight = keyboardShowHeight;

            return 0;
        }

        return keyboardShowHeight - keyboardHeight;
    }

    /**
     * Returns early when a listener is already attached, so repeated register or onResume calls
     * never stack listeners.
     */
    public void applyLayoutListener(final Window window) {
        if (layoutListener != null) {//已经存在了，
            return;
        }
        int softInputMode = window.getAttributes().softInputMode;
        // Only the ADJUST_RESIZE bit is cleared, so the keyboard space is supplied by the padding
        // below rather than by the system shrinking the window.
        window.setSoftInputMode(softInputMode & (~WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));
        // The content frame must already hold the activity's layout as its first child, so this
        // runs after the content view is set.
        FrameLayout content = (FrameLayout) window.findViewById(android.R.id.content);
        final View child = content.getChildAt(0);
        final int paddingBottom = child.getPaddingBottom();
        basePaddingBottom = paddingBottom;

        // A one-element array lets the anonymous listener update the last seen height, since
        // captured locals must be effectively final.
        final int[] contentHeight = {getContentViewInvisibleHeight(window)};

        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int _contentHeight = getContentViewInvisibleHeight(window);
                // setPadding triggers another layout pass; this check keeps that pass from
                // applying the padding again when the hidden height has not changed.
                if (contentHeight[0] != _contentHeight) {
                    int keyboardShowHeight = getKeyboardHeight(window);
                    // Built from the captured original padding, not the current one, so repeated
                    // keyboard changes do not accumulate.
                    int bottom = paddingBottom + keyboardShowHeight;

                    child.setPadding(child.getPaddingLeft(), child.getPaddingTop(), child.getPaddingRight(), bottom);
                    contentHeight[0] = _contentHeight;
                }
            }
        };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // Kept so unregister can remove the listener from the same view tree observer.
        contentView = content;
    }

    private int getContentViewInvisibleHeight(Window window) {
        View content = window.findViewById(android.R.id.content);
        if (content == null) {
            return 0;
        }
        Rect r = new Rect();
        content.getWindowVisibleDisplayFrame(r);
        Log.d("KeyboardUtils", "getContentViewInvisibleHeight: " + (content.getBottom() - r.bottom));
        int invisibleHeight = Math.abs(content.getBottom() - r.bottom);
        // Offsets no larger than the two bars together count as no keyboard, so only
        // keyboard-sized changes make the listener react.
        if (invisibleHeight <= getStatusBarHeight() + getNavigationBarHeight()) {
            return 0;
        }

        return invisibleHeight;
    }

    public static void toggleSoftInput(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager == null) {
            return;
        }
        inputMethodManager.toggleSoftInput(InputMethodManager.HIDE_NOT_ALWAYS,
                InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight() {
        // application is set only by initialize, so register or onResume must have run first.
        Resources res = application.getResources();
        int id = res.getIdentifier("status_bar_height", "dimen", "android");
        return res.getDimensionPixelSize(id);
    }

    /**
     * 获取底部导航栏高度
     */
    public static int getNavigationBarHeight() {
        Resources res = application.getResources();
        int id = res.getIdentifier("navigation_bar_height", "dimen", "android");
        // getIdentifier returns 0 when the resource does not exist, and the height is then
        // reported as 0.
        int result = id != 0 ? res.getDimensionPixelSize(id) : 0;
        return result;
    }

    public static void onResume(FinAppHomeActivity activity) {
        KeyboardUtils utils = KeyboardUtils.instance;
        FinAppTrace.e(TAG, "resume:" + utils);
        if (utils != null) {
            if (!utils.registered) {
                utils.initialize(activity);
            }
        }
    }

    /**
     * Stops watching the keyboard for the activity registered last.
     */
    public static void unregister(Activity activity) {
        // The activity argument is not used; whatever the shared instance last attached is
        // detached.
        if (instance != null) {
            instance.unregister();
        }
    }

    public void unregister() {
        FinAppTrace.d(TAG, "unregister");
        if (contentView != null && layoutListener != null) {
            // Clearing both fields lets a later applyLayoutListener pass its already-attached
            // check and attach again.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            contentView = null;
            layoutListener = null;
        }
        registered = false;
    }

    public static void onPause(FinAppHomeActivity activity) {
        KeyboardUtils utils = KeyboardUtils.instance;
        FinAppTrace.e(TAG, "pause:" + utils);
        if (utils != null) {
            // Detaching first means the padding change below cannot reach the listener.
            utils.unregister();

            // After detaching, the bottom padding is restored to the base saved at attach time.
            FrameLayout content = (FrameLayout) activity.getWindow().findViewById(android.R.id.content);
            View child = content.getChildAt(0);
            int paddingBottom = utils.basePaddingBottom;
            child.setPadding(child.getPaddingLeft(), child.getPaddingTop(),
                    child.getPaddingRight(), paddingBottom);
        }
    }

}
