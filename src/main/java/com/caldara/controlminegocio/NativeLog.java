/*
 * The app's own log: one line per entry in a file of the app's private storage, copied to
 * android.util.Log. An error entry gets a code that the user is shown and the page receives as
 * native_error_code; the same code stands in that entry's line, so the two can be matched.
 * getDiagnostics hands the page the end of the file.
 */
package com.caldara.controlminegocio;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

public final class NativeLog {
    private static final String TAG = "CMNNative";
    private static final String FILE_NAME = "cmn-native.log";
    /**
     * Entries come from the main thread, the bridge thread and workers at once; one lock keeps
     * each line whole.
     */
    private static final Object LOCK = new Object();
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private NativeLog() { }

    public static void info(Context context, String event, String message) {
        Log.i(TAG, event + ": " + message);
        write(context, "INFO " + event + " " + message);
    }

    /**
     * Logs the error and returns its code, unique within the log: the time in base 36 and a
     * running number.
     */
    public static String error(Context context, String event, String message, Throwable error) {
        String code = "E" + Long.toString(System.currentTimeMillis(), 36).toUpperCase(Locale.ROOT)
                + "-" + SEQUENCE.incrementAndGet();
        String line = "ERROR " + event + " [" + code + "] " + message
                + (error == null ? "" : " (" + error.getClass().getName() + ")");
        Log.e(TAG, line, error);
        write(context, line);
        return code;
    }

    /**
     * The last maxChars characters of the log, or "" when nothing has been logged.
     */
    public static String readTail(Context context, int maxChars) {
        synchronized (LOCK) {
            File file = new File(context.getFilesDir(), FILE_NAME);
            if (!file.exists() || maxChars <= 0) return "";
            try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
                // A UTF-8 character takes at most four bytes.
                long start = Math.max(0, input.length() - 4L * maxChars);
                byte[] bytes = new byte[(int) (input.length() - start)];
                input.seek(start);
                input.readFully(bytes);
                String text = new String(bytes, StandardCharsets.UTF_8);
                return text.substring(Math.max(0, text.length() - maxChars));
            } catch (IOException error) {
                Log.w(TAG, "No se pudo leer el registro", error);
                return "";
            }
        }
    }

    private static void write(Context context, String entry) {
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        time.setTimeZone(TimeZone.getTimeZone("UTC"));
        String line = time.format(new Date()) + " " + entry.replaceAll("[\\r\\n]+", " ") + "\n";
        synchronized (LOCK) {
            try (FileOutputStream output = new FileOutputStream(new File(context.getFilesDir(), FILE_NAME), true)) {
                output.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException | RuntimeException error) {
                Log.w(TAG, "No se pudo escribir el registro", error);
            }
        }
    }
}
