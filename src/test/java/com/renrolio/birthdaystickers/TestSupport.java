/*
 * Shared helpers for the Robolectric tests: looper-driving waits, a MockWebServer acting as the
 * app's data server, reflective field reads, and a fake WhatsApp install whose whitelist provider
 * answers from a flag. waitFor and settle step the main looper in small slices while real time
 * also passes. That lets both the looper's delayed tasks and real background threads make
 * progress. dataServer must run before the app fetches anything, since it publishes the server
 * address in the stickers.data.url system property.
 */
package com.renrolio.birthdaystickers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import androidx.drawerlayout.widget.DrawerLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the main looper, the data server stand-in and a WhatsApp stand-in. */
final class TestSupport {
    /**
     * The address the stub JSON files contain; dataServer replaces it with the running server's
     * URL, so links in served files lead back to the same server.
     */
    private static final String STAND_IN_ADDRESS = "http://127.0.0.1:8765/";

    private TestSupport() {
    }

    /** Runs the main looper, its clock moving on by a second. */
    static void idle() {
        // One step of one second runs every task that falls due within that second, including
        // delays of up to one second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs the main looper until the condition holds, letting background threads work too. */
    static void waitFor(BooleanSupplier condition) {
        // Up to 500 rounds of 20 ms looper time plus a 20 ms sleep, about 10 seconds of each,
        // before the test fails. The check comes after the looper step so results posted to the
        // main thread count, and the sleep gives real threads, such as network calls, time to run.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("condition not reached");
    }

    /** Draws frames for the drawer's slide, as the host's display would. */
    static void settle(DrawerLayout drawer) {
        // 60 frames of 16 ms, about 960 ms in all, each followed by computeScroll so the drawer's
        // slide moves on as display frames would drive it.
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            drawer.computeScroll();
        }
    }

    /** Serves stubs/data as the data server stand-in does, its links pointing at this server. */
    static MockWebServer dataServer() throws IOException {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The request path without its leading slash names a file under stubs/data; a
                // missing or unreadable file gets 404, which the failed-download test relies on.
                Path file = Paths.get("stubs", "data", request.getPath().substring(1));
                try {
                    byte[] body = Files.readAllBytes(file);
                    // Only JSON bodies are rewritten, as UTF-8 text; other files such as zips are
                    // served byte for byte.
                    if (file.toString().endsWith(".json")) {
                        body = new String(body, "UTF-8").replace(STAND_IN_ADDRESS, server.url("/").toString()).getBytes("UTF-8");
                    }
                    return new MockResponse().setBody(new Buffer().write(body));
                } catch (IOException e) {
                    return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        // Set after start, so server.url includes the bound port.
        System.setProperty("stickers.data.url", server.url("/").toString());
        return server;
    }

    /**
     * Reads a field declared on the object's own class, private ones included. A field declared
     * only on a superclass is not found and throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** Installs a WhatsApp (com.whatsapp or com.whatsapp.w4b) whose whitelist check answers for every pack. */
    static WhatsAppWhitelist installWhatsApp(String packageName, boolean added) {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = packageName;
        // Makes the package visible to package lookups; the whitelist provider is then registered
        // under an authority built from the package name.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(whatsApp);
        ProviderInfo info = new ProviderInfo();
        info.authority = packageName + ".provider.sticker_whitelist_check";
        // Building the provider with this ProviderInfo registers it, so resolver queries on that
        // authority reach it.
        WhatsAppWhitelist provider = Robolectric.buildContentProvider(WhatsAppWhitelist.class).create(info).get();
        provider.added = added;
        return provider;
    }

    /** WhatsApp's whitelist check, played by the test: result 1 when added. */
    public static class WhatsAppWhitelist extends ContentProvider {
        /**
         * volatile so a value a test sets is seen by queries that run on other threads.
         */
        volatile boolean added;
        volatile Uri lastQuery;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            lastQuery = uri;
            MatrixCursor cursor = new MatrixCursor(new String[]{"result"});
            // Every query returns one row with one "result" column, 1 when added and 0 otherwise,
            // whatever the URI or arguments.
            cursor.addRow(new Object[]{added ? 1 : 0});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
