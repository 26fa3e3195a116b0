/*
 * The constructor only stores its arguments. execute starts a plain thread that opens the
 * connection and copies the body in 4 KB chunks. That thread posts each new percentage, and
 * finally the result, to the activity's UI thread through runOnUiThread. Each call to execute
 * starts another download of the same URL into the same file.
 */
package com.renrolio.birthdaystickers.utils;

import android.app.Activity;

import com.renrolio.birthdaystickers.callback.BooleanCallback;
import com.renrolio.birthdaystickers.customview.CTextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a URL into a file off the main thread, showing the percentage done in a text view,
 * then calls back on the main thread: true once the whole body is saved, false on any failure.
 */
public class DownloadTask {
    private final Activity activity;
    private final String url;
    private final String file;
    private final CTextView progressText;
    private final BooleanCallback callback;

    public DownloadTask(Activity activity, String url, String file, CTextView progressText, BooleanCallback callback) {
        this.activity = activity;
        this.url = url;
        this.file = file;
        this.progressText = progressText;
        this.callback = callback;
    }

    public void execute() {
        new Thread(this::download).start();
    }

    private void download() {
        boolean success = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                // Any status other than 200 skips the copy and leaves success false.
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    long length = connection.getContentLengthLong();
                    long done = 0;
                    byte[] buffer = new byte[4096];
                    try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                        for (int len = in.read(buffer); len > 0; len = in.read(buffer)) {
                            out.write(buffer, 0, len);
                            done += len;
                            // getContentLengthLong is -1 when the server sends no length, and then
                            // no percentage is shown.
                            if (length > 0) {
                                // Both values are longs, so done * 100 can't overflow on large
                                // files; 2,048 of 8,192 bytes gives 25.
                                final int percent = (int) (done * 100 / length);
                                activity.runOnUiThread(() -> progressText.setText(percent + "%"));
                            }
                        }
                    }
                    // Set only when the stream ended without an exception; an IOException jumps
                    // past this and reports false.
                    success = true;
                }
            } finally {
                // Runs whether or not the copy succeeded.
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The lambda needs an effectively final value, so the result is copied here.
        final boolean result = success;
        activity.runOnUiThread(() -> callback.onResult(result));
    }
}
