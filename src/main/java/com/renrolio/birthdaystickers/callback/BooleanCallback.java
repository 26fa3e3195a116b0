package com.renrolio.birthdaystickers.callback;

/**
 * Told once whether a step, such as a download or an unzip, succeeded.
 */
public interface BooleanCallback {
    void onResult(boolean isSuccess);
}
