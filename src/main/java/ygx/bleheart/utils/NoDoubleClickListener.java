/*
 * Click listener that drops any click arriving within one second of the last accepted one and
 * passes accepted clicks to onNoDoubleClick.
 */
package ygx.bleheart.utils;

import android.view.View;

import java.util.Calendar;

public abstract class NoDoubleClickListener implements View.OnClickListener{
    public static final int MIN_CLICK_DELAY_TIME = 1000;
    private long lastClickTime = 0;

    @Override
    public void onClick(View v) {
        long currentTime = Calendar.getInstance().getTimeInMillis();
        // The gap must be strictly greater: after an accepted click at 0 ms, clicks at 800 and
        // 1000 are dropped and one at 1001 passes, and dropped clicks leave lastClickTime
        // unchanged.
        if (currentTime - lastClickTime > MIN_CLICK_DELAY_TIME) {
            lastClickTime = currentTime;
            if(v.isEnabled()){
                v.setFocusableInTouchMode(true);
                v.requestFocus();
            }
            onNoDoubleClick(v);
        }
    }
    protected abstract void onNoDoubleClick(View v);
}
