package com.df.cloud.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The input box of the PDA's scanner. The scanner types the code and then an Enter; the Enter
 * (a hardware key or the keyboard's action key) calls OnScanListener.onScan instead of adding a
 * line or moving the focus, so the box keeps the focus for the next scan. When onScan returns
 * false the text is selected, so the next scan replaces it; true leaves the box as the listener
 * left it.
 */
public class ScanEditText extends EditText {

    public interface OnScanListener {
        boolean onScan();
    }

    private OnScanListener onScanListener;

    public ScanEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScanListener(OnScanListener listener) {
        this.onScanListener = listener;
    }

    private void scan() {
        if (!onScanListener.onScan()) {
            selectAll();
        }
    }

    private static boolean isEnter(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (onScanListener != null && isEnter(keyCode)) {
            if (event.getRepeatCount() == 0) {
                scan();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (onScanListener != null && isEnter(keyCode)) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onEditorAction(int actionCode) {
        if (onScanListener != null) {
            scan();
            return;
        }
        super.onEditorAction(actionCode);
    }
}
