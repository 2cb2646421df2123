package de.syrania.tablet;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Runs MainActivity as the tablet does: 1024 x 600 landscape at scale 1, with real pixels. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h600dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppHarness {
    ActivityController<MainActivity> controller;
    MainActivity app;

    MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return app = controller.get();
    }

    /** Starts with the parents' remote control turned on. */
    MainActivity startWithRemote() throws InterruptedException {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("remote", true).commit();
        start();
        await(() -> app.remote.server != null && app.remote.server.isBound(), 10);
        return app;
    }

    /** The Open-Meteo stand-in from stubs/open-meteo, up once it says so. */
    static Process standIn() throws Exception {
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/open-meteo/OpenMeteo.java")
            .redirectErrorStream(true).start();
        if (new BufferedReader(new InputStreamReader(process.getInputStream())).readLine() == null)
            throw new IllegalStateException("Open-Meteo stand-in did not start");
        return process;
    }

    /** One call to the remote control: status and body. */
    String[] http(String method, String path, String key, String body) throws Exception {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return raw(method + " " + path + " HTTP/1.1\r\nHost: localhost\r\n" + (key == null ? "" : "Authorization: Bearer " + key + "\r\n")
            + "Content-Length: " + bytes.length + "\r\n\r\n" + (body == null ? "" : body));
    }

    /** Sends the request as it is to port 8787 and answers status and body, pumping the main looper meanwhile. */
    String[] raw(String request) throws Exception {
        FutureTask<String[]> call = new FutureTask<>(() -> {
            try (Socket socket = new Socket("localhost", 8787)) {
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                return new String[]{answer.substring(9, 12), answer.substring(answer.indexOf("\r\n\r\n") + 4)};
            }
        });
        new Thread(call).start();
        await(call::isDone, 20);
        return call.get();
    }

    @After public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    /** A canvas that keeps every text the Board draws. */
    static class Screen extends Canvas {
        final Bitmap bitmap;
        final List<String> texts = new ArrayList<>();
        Screen(Bitmap bitmap) { super(bitmap); this.bitmap = bitmap; }
        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text); super.drawText(text, x, y, paint);
        }
        boolean shows(String text) { return texts.contains(text); }
        int pixel(int x, int y) { return bitmap.getPixel(x, y); }
    }

    /** Whether two colours differ by less than the tolerance, summed over red, green and blue. */
    static boolean near(int a, int b, int tolerance) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < tolerance;
    }

    /** What the Board shows now; drawing also rebuilds its hit boxes. */
    Screen screen() {
        Screen screen = new Screen(Bitmap.createBitmap(1024, 600, Bitmap.Config.ARGB_8888));
        app.board.draw(screen);
        return screen;
    }

    void idle(long millis) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis)); }

    /** A finger on the design point (x, y), held for the given time. */
    void press(float x, float y, long hold) {
        screen();
        float sx = app.board.ox + x * app.board.scale, sy = app.board.oy + y * app.board.scale;
        long down = SystemClock.uptimeMillis();
        app.board.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, sx, sy, 0));
        if (hold > 0) idle(hold);
        app.board.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, sx, sy, 0));
        idle(0);
    }

    void tap(float x, float y) { press(x, y, 0); }

    /** The parents' dialog, opened by a 1.8 s press on "Eltern". */
    AlertDialog parents() {
        press(46, 550, 1800);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks the dialog's button of that name. */
    static void click(AlertDialog dialog, String name) {
        views(dialog.getWindow().getDecorView(), Button.class, name).get(0).performClick();
    }

    /** Pumps the main looper in real time until the condition holds or the seconds run out. */
    boolean await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20); idle(20);
        }
        return true;
    }

    /** Every view below root of that type whose text is the given one (any text when null). */
    static <T extends View> List<T> views(View root, Class<T> type, String text) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text)))
            found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
                found.addAll(views(((ViewGroup) root).getChildAt(i), type, text));
        return found;
    }
}
