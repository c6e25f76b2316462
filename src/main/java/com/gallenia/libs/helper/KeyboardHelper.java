/*
 * Drives a KeyboardView as a custom input for one EditText at a time. showKeyboard suppresses the
 * system input method, binds the field, loads or reuses a cached Keyboard layout and makes the
 * view visible. The internal action listener then turns each key code into edits, cursor moves,
 * case toggles or callbacks. An optional OnKeyDownListener sees every key first and can consume
 * it, while OnKeyActionListener receives done, shift and change events. A field must be bound
 * through showKeyboard before any key arrives, because onKey edits the bound EditText directly.
 */
package com.gallenia.libs.helper;

import android.app.Activity;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.os.Build;
import android.text.Editable;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 自定义键盘辅助类 <br/>
 * <p>
 * 使用方法：<br/>
 * 1.创建一个KeyboardView <br/>
 * 2.使用此自定义的键盘辅助类new KeyboardHelper(context,keyboard_view) <br/>
 * 3.正常使用即可，各个键盘布局换成自定义键盘布局xml即可
 * <p>
 * 1.添加多键盘切换和复用，提高键盘资源的使用性能。<br/>
 * 2.添加键盘按键事件监听，同时提供接口控制事件的响应或覆盖。<br/>
 * 3.添加键盘事件回调，支持切换事件和完成事件的处理。<br/>
 *
 */
public class KeyboardHelper {

    // 键盘组
    private Map<Integer, Keyboard> mMapKeyboards = new HashMap<>();

    private KeyboardView mKeyboardView = null;
    private Context mContext = null;
    /**
     * The field being edited. It is replaced on each showKeyboard call and used by every key
     * action and by showSystemKeyboard.
     */
    private EditText mEditInput = null;

    /**
     * When null, the done and change keys do nothing and shift only toggles case.
     */
    private OnKeyActionListener mKeyActionListener = null;
    private OnKeyDownListener mKeyDownListener = null; // 覆盖键盘按键事件的控制

    private int mKeyboardResId = 0; // 当前键盘布局资源
    private Keyboard mCurrKeyboard = null; // 当前键盘实例

    /**
     * Routes every key press through onKey; the swipe, text, press and release callbacks are
     * ignored.
     */
    private KeyboardView.OnKeyboardActionListener mKeyboardActionListener = new KeyboardView.OnKeyboardActionListener() {

        @Override
        public void swipeUp() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void onRelease(int primaryCode) {
        }

        @Override
        public void onPress(int primaryCode) {
        }

        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            // 判断事件是否已被覆盖
            if (mKeyDownListener != null) {
                // A true return consumes the key, so none of the built-in handling below runs,
                // including close and done.
                if (mKeyDownListener.onKeyDown(mEditInput, primaryCode))
                    return;
            }

            Editable editable = mEditInput.getText();
            // Edits work at the selection start only: a selected range is not replaced, and text
            // is inserted at, or deleted just before, that position.
            int start = mEditInput.getSelectionStart();

            if (primaryCode == -4) { // 完成
                if (mKeyActionListener != null)
                    mKeyActionListener.onDone();
            } else if (primaryCode == -3) { // 关闭
                hideKeyboard();
            } else if (primaryCode == -5) { // 清除
                if (editable != null && editable.length() > 0) {
                    // At position 0 there is nothing before the cursor, so backspace does nothing;
                    // e.g. "abc" with the cursor at 2 deletes 'b'.
                    if (start > 0) {
                        editable.delete(start - 1, start);
                    }
                }
            } else if (primaryCode == -1) { // 大小写切换
                // Flips the case of the current layout's letter keys, then reapplies that keyboard
                // to the view after the change.
                shiftKeys(!isShifted());
                mKeyboardView.setKeyboard(mCurrKeyboard);
                if (mKeyActionListener != null)
                    mKeyActionListener.onShift();
            } else if (primaryCode == -2) { // 键盘切换
                // The helper does not switch layouts itself; only the listener reacts to this key.
                if (mKeyActionListener != null)
                    mKeyActionListener.onChange();
            } else if (57419 == primaryCode) { // 向左
                // Moves the cursor one place left and stops at the start.
                if (start > 0)
                    mEditInput.setSelection(start - 1);
            } else if (57421 == primaryCode) { // 向右
                // Stops at the end, since length() is the last valid cursor position.
                if (start < mEditInput.length())
                    mEditInput.setSelection(start + 1);
            } else if (10000 == primaryCode) { // 切换输入法
                // Hides the custom view first, then asks the input method to show for the bound
                // field.
                hideKeyboard();
                showSystemKeyboard();
            } else if (primaryCode == 57600) {
                // These codes append a fixed digit string to the end of the text, not at the
                // cursor.
                mEditInput.append("600");
            } else if (primaryCode == 57601) {
                mEditInput.append("601");
            } else if (primaryCode == 57000) {
                mEditInput.append("000");
            } else if (primaryCode == 57002) {
                mEditInput.append("002");
            } else if (primaryCode == 57300) {
                mEditInput.append("300");
            } else if (primaryCode == 57603) {
                mEditInput.append("603");
            } else if (primaryCode == 57020) {
                mEditInput.append("02");
            } else if (primaryCode == 57030) {
                mEditInput.append("03");
            } else if (primaryCode == 57040) {
                mEditInput.append("04");
            } else if (primaryCode == 20000) {
                // Clears the whole field.
                mEditInput.setText("");
            } else {
                // Any other code is treated as a character code and inserted at the cursor; e.g.
                // 97 inserts 'a', or 65 inserts 'A' after a shift.
                editable.insert(start, Character.toString((char) primaryCode));
            }
        }
    };

    /**
     * The view starts hidden and wired to the action listener; it becomes visible only through
     * showKeyboard.
     */
    public KeyboardHelper(Context context, KeyboardView keyboardView) {
        mContext = context;
        mKeyboardView = keyboardView;
        mKeyboardView.setEnabled(true);
        mKeyboardView.setVisibility(View.GONE);
        mKeyboardView.setOnKeyboardActionListener(mKeyboardActionListener);
    }

    /**
     * Binds a field and a layout. On API levels above 10 it hides the system input for the window,
     * which requires mContext to be an Activity or the cast fails, and it turns off the field's
     * own input on focus through reflection. It then focuses the field, puts the cursor at the end
     * and picks the cached Keyboard for the id, creating and caching it on first use.
     */
    private void initKeyboard(EditText editText, int keyboardResId) {
        mKeyboardResId = keyboardResId;
        if (Build.VERSION.SDK_INT > 10) {// 屏蔽系统键盘
            ((Activity) mContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            // Any reflection failure is printed and ignored, so binding continues.
            try {
                Class<EditText> cls = EditText.class;
                Method setSoftInputShownOnFocus = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
                setSoftInputShownOnFocus.setAccessible(true);
                setSoftInputShownOnFocus.invoke(editText, false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mEditInput = editText;
        mEditInput.requestFocus();
        mEditInput.setSelection(mEditInput.getText().toString().length());

        // Reusing the cached instance keeps its shift state and key labels between shows.
        if (mMapKeyboards.containsKey(keyboardResId))
            mCurrKeyboard = mMapKeyboards.get(keyboardResId);
        else {
            mCurrKeyboard = new Keyboard(mContext, keyboardResId);
            mMapKeyboards.put(keyboardResId, mCurrKeyboard);
        }

        mKeyboardView.setVisibility(View.VISIBLE);
    }

    public void setPreviewEnabled(boolean enabled) {
        mKeyboardView.setPreviewEnabled(enabled);
    }

    /**
     * 显示键盘
     *
     * @param editText    目标输入栏
     * @param keyboardXml 键盘布局
     */
    public void showKeyboard(EditText editText, int keyboardXml) {
        // Unlike the three-argument overload, this one also hides the system input from the
        // field's window, and it leaves a reused layout's shift state as it was.
        hideSystemKeyboard(editText);
        initKeyboard(editText, keyboardXml);
        mKeyboardView.setKeyboard(mCurrKeyboard);
    }

    /**
     * 显示系统键盘
     */
    public void showSystemKeyboard() {
        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEditInput, 0);
    }

    /**
     * 隐藏系统键盘
     */
    public void hideSystemKeyboard(EditText editText) {
        ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * 显示键盘
     *
     * @param editText    目标输入栏
     * @param keyboardXml 键盘布局
     * @param isShifted   是否显示大写
     */
    public void showKeyboard(EditText editText, int keyboardXml, boolean isShifted) {
        initKeyboard(editText, keyboardXml);
        // Flips only when the requested case differs from the current one, because shiftKeys moves
        // codes by 32 each time; e.g. asking for upper case on an already-shifted layout changes
        // nothing.
        if ((isShifted && !isShifted()) || (!isShifted && isShifted())) {
            shiftKeys(isShifted);
        }
        mKeyboardView.setKeyboard(mCurrKeyboard);
    }

    public int getKeyboardXml() {
        return mKeyboardResId;
    }

    public KeyboardView getKeyboardView() {
        return mKeyboardView;
    }

    public void hideKeyboard() {
        // Only a visible view is hidden; the bound field and layout are kept for the next show.
        if (mKeyboardView.getVisibility() == View.VISIBLE)
            mKeyboardView.setVisibility(View.GONE);
    }

    public boolean isShowing() {
        return mKeyboardView.getVisibility() == View.VISIBLE ? true : false;
    }

    public void setOnKeyDownListener(OnKeyDownListener listener) {
        mKeyDownListener = listener;
    }

    public void setOnKeyActionListener(OnKeyActionListener listener) {
        mKeyActionListener = listener;
    }

    public EditText getEditText() {
        return mEditInput;
    }

    /**
     * 键盘大小写切换
     */
    private void shiftKeys(boolean isShifted) {
        // Needs a current keyboard. Only keys with a single-letter label change: their label case
        // flips and their first code moves by 32, the ASCII gap between cases, e.g. 'a' 97 becomes
        // 'A' 65 and back.
        List<Keyboard.Key> keys = mCurrKeyboard.getKeys();
        if (isShifted) {
            mCurrKeyboard.setShifted(true);
            for (Keyboard.Key key : keys) {
                if (key.label != null && isLowLetter(key.label.toString())) {
                    key.label = key.label.toString().toUpperCase();
                    key.codes[0] = key.codes[0] - 32;
                }
            }
        } else {
            mCurrKeyboard.setShifted(false);
            for (Keyboard.Key key : keys) {
                if (key.label != null && isLowLetter(key.label.toString())) {
                    key.label = key.label.toString().toLowerCase();
                    key.codes[0] = key.codes[0] + 32;
                }
            }
        }
    }

    // 判断是否小写字母
    private boolean isLowLetter(String letter) {
        // Matches one ASCII letter of either case, because the input is lower-cased before the
        // lookup; "A" and "a" pass, while "ab" and "1" do not.
        String chars = "abcdefghijklmnopqrstuvwxyz";
        return letter.length() == 1 && chars.indexOf(letter.toLowerCase()) > -1 ? true : false;
    }

    public boolean isShifted() {
        // Reports false before any layout has been shown.
        return mCurrKeyboard != null ? mCurrKeyboard.isShifted() : false;
    }

    /**
     * Return true to consume the key and skip all built-in handling.
     */
    public interface OnKeyDownListener {
        boolean onKeyDown(EditText editText, int primaryCode);
    }

    /**
     * Called for the done (-4), shift (-1) and change (-2) keys; shift fires only after the case
     * has been flipped.
     */
    public interface OnKeyActionListener {

        void onShift();

        void onChange();

        void onDone();
    }

}
