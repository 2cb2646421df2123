/*
 * Runs a full-screen kiosk display that draws everything on one custom view: a weather home page,
 * an animated timed journey that ends in a finale, an analog day clock, a three-day forecast, a
 * stored weather history and a dimmed idle clock. A repeating tick Runnable on the main Handler
 * advances the timer, switches to the idle view after two minutes without a touch, starts weather
 * fetches on a single-thread executor and invalidates the view. onDraw lays out the current page
 * in a fixed 1024×600 space and records tappable Hit boxes, which onTouchEvent matches when the
 * finger lifts. Settings live in SharedPreferences and are edited in a parents dialog opened by a
 * long press, while snapshot and command read and change the same fields for the remote server.
 * refreshSceneTime caches the day phase, the sun and the moon, and recomputes them only when their
 * inputs change or five minutes pass.
 */
package de.syrania.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All state is held in package-visible fields that Board, the tick loop, the parents dialog and
 * the remote command path read and write directly. Apart from FetchTask, which is submitted to
 * worker, the shown code touches these fields from the main thread.
 */
public class MainActivity extends Activity {
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the activity, which is
     * the main thread, so tick and kioskReturn run where the view may be touched.
     */
    final Handler ui = new Handler();
    /**
     * A single thread means at most one FetchTask runs at a time. onDestroy shuts it down with
     * shutdownNow.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    SharedPreferences prefs;
    WeatherStore weather;
    RemoteServer remote;
    Board board;
    String city; double lat, lon; String zone;
    /**
     * brightness is a percentage that command clamps to 5–100. page selects the view: 0 home, 1
     * ride, 2 day, 3 forecast, 4 history; any other value draws home. preview is -1 for the live
     * day phase, otherwise a forced phase index 0–5.
     */
    int brightness = 65, scene = 0, vehicle = 0, page = 0, preview = -1;
    /**
     * Index into finaleFiles for the current round, or -1 until newFinaleRound has picked one.
     */
    int roundFinale = -1;
    boolean rotateScene = false;
    boolean running = false, roundStarted = false, idle = false, foreground = false, fetching = false, closed = false;
    /**
     * elapsedRealtime deadline set by openAndroid. Until it passes, kioskReturn waits instead of
     * pulling the app back to the front.
     */
    long maintenanceUntil = 0;
    /**
     * elapsedRealtime at which the timer reached its end, or -1 while a round is still open.
     * finaleTime measures the finale animation from this value.
     */
    long completionStarted = -1;
    long lastIdleLog = 0;
    /**
     * The timer keeps the milliseconds banked by earlier runs in accumulated, plus the start time
     * of the current run in started. Core.elapsed combines them only while running is true, so
     * pausing just banks the total and clears running.
     */
    long accumulated = 0, started = 0, lastTouch = 0, lastFetch = 0;
    int generation = 0;
    boolean settingsOpen = false;
    AlertDialog parentsDialog;
    final String[] scenes = {"Leipzig · Stadtfahrt", "Leipzig · Wahrzeichen", "Wald & Wiesen", "Am Meer", "Pferdekoppel", "Rennbahn"};
    final String[] vehicles = {"Kleine Dampfbahn", "Blaue Dampfbahn", "Panoramazug", "Braunes Pferd", "Weißes Pony", "Schwarzer Friese", "Die kleine Bahn", "Shaun & Bitzer"};
    /**
     * Parallel to vehicles by index. Entries 0–2 and 6 are trains, 3–5 are horses (isHorse) and 7
     * is the chase pair drawn by drawSheep and drawChase.
     */
    final String[] rideFiles = {
        "train-clay-v310.png", "train-blue-clay-v310.png", "train-express-clay-v310.png",
        "horse-clay-v310.png", "pony-clay-v310.png", "friesian-clay-v310.png",
        "kleine-bahn-clay-v310.png", "shaun-run-v39.png"
    };
    boolean isHorse() { return vehicle >= 3 && vehicle <= 5; }
    boolean isAnimal() { return isHorse() || vehicle == 7; }
    final String[] finaleFiles = {"shaun-wave-atlas.png", "bernd-reference-atlas.png", "maus-finale-atlas.png"};
    final Random finaleRandom = new Random();
    /**
     * Picks the finale for a new round so that it differs from the last one. When the last index
     * is in 0..2, (last + 1 + r) % 3 with r in {0,1} gives one of the other two; for example last
     * = 2 yields 0 or 1. An index outside that range falls back to a uniform pick. The result is
     * saved so a restarted app also avoids repeating it.
     */
    void newFinaleRound() {
        int last = roundFinale >= 0 ? roundFinale : prefs.getInt("last_finale", -1);
        roundFinale = last < 0 || last > 2 ? finaleRandom.nextInt(3)
                : (last + 1 + finaleRandom.nextInt(2)) % 3;
        prefs.edit().putInt("last_finale", roundFinale).apply();
    }
    /**
     * Scenes 0 and 1 share the city art, 2 and 3 share one stacked panorama file, and 4 and 5
     * share another. panoramaSource then chooses the upper or lower half by scene.
     */
    String landscapeFile(int index) {
        return index < 2 ? "leipzig-clay-v310.png" : index >= 4 ? "horse-panoramas.png" : "woodland-coast.png";
    }
    /**
     * Indices match the phase numbers returned by phase(); index 5 is night, which sceneNight and
     * the dark flag test for.
     */
    final String[] phases = {"Früh", "Morgen", "Mittag", "Tag", "Abend", "Nacht"};
    /**
     * Brings the activity back to the front when this app is the default home screen and has left
     * the foreground. While the parents' maintenance window is open it reposts itself for the
     * remaining time. With the screen off it stops without rescheduling.
     */
    final Runnable kioskReturn = new Runnable() {
        @Override public void run() {
            if (closed || foreground || !isKioskHome()) return;
            long remaining = maintenanceUntil - SystemClock.elapsedRealtime();
            if (remaining > 0) { ui.postDelayed(this, remaining); return; }
            PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
            if (power == null || !power.isScreenOn()) return;          // laesst Android gedimmt schlafen
            // Closing system dialogs first keeps notification or recent-apps panels from covering
            // the activity that is about to start.
            sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
            // The HOME intent names this class explicitly, so another launcher cannot answer it,
            // and it resets the task to a single fresh entry where needed.
            startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
                .setClass(MainActivity.this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED));
        }
    };
    /**
     * The heartbeat of the app: it finishes the timer, enters idle, schedules fetches and redraws.
     * It reposts itself until closed is set by onDestroy.
     */
    final Runnable tick = new Runnable() {
        @Override public void run() {
            if (closed) return;
            long now = SystemClock.elapsedRealtime();
            // Logs the idle-related flags at most once every 30 s so the log stays readable at the
            // 50 ms frame rate.
            if (now - lastIdleLog >= 30000) {
                lastIdleLog = now;
                Log.i("SyraniaIdle", "inactive=" + (now - lastTouch)
                        + " running=" + running + " settings=" + settingsOpen
                        + " idle=" + idle + " foreground=" + foreground);
            }
            if (running) {
                // Clamping accumulated to Core.DURATION freezes the display exactly at the end.
                // Stamping completionStarted starts the finale clock. Refreshing lastTouch keeps
                // the two-minute idle countdown from starting before the child has seen the
                // finale.
                if (elapsed() >= Core.DURATION) {
                    accumulated = Core.DURATION; running = false; completionStarted = now;
                    lastTouch = now;   // Abschluss gilt als aktive Bedienung
                }
            }
            // Idle starts only when the timer is stopped, no choice sheet or parents dialog is
            // open, and 120 000 ms have passed since the last touch. applyBrightness then dims the
            // screen to at most 12 %.
            if (!running && !settingsOpen && !idle && now - lastTouch >= 120000) { idle = true; applyBrightness(); }
            // After a successful fetch (empty error text) the next one is due after 20 minutes.
            // After an error it retries every minute. The fetching flag keeps a slow request from
            // being started twice.
            if (now - lastFetch > (weather.error.isEmpty() ? 1200000 : 60000) && !fetching) fetch();
            if (foreground) board.invalidate();
            // Frames are requested every 50 ms (about 20 per second) while the view is visible and
            // awake. Otherwise the loop slows to once a second to save power.
            ui.postDelayed(this, foreground && !idle ? 50 : 1000);
        }
    };

    /**
     * Five minutes in milliseconds (300 000). After this, refreshSceneTime recomputes the phase,
     * sun and moon even if no input has changed.
     */
    static final long SCENE_TIME_INTERVAL = 5 * 60 * 1000L;

    /**
     * Draws every page in a fixed 1024×600 logical space, which onDraw scales uniformly and
     * centres in the real view. It also owns the lazily loaded bitmaps and the hit list that touch
     * handling reads.
     */
    class Board extends View {
        /**
         * Hit boxes are stored in logical coordinates. onTouchEvent converts raw touches with the
         * same scale and offsets before testing them.
         */
        class Hit { RectF box; Runnable action; Hit(float x, float y, float w, float h, Runnable action) { box = new RectF(x, y, x + w, y + h); this.action = action; } }

        final MainActivity activity = MainActivity.this;
        /**
         * Written by onDraw on every frame and read back by onTouchEvent to map screen pixels to
         * logical coordinates.
         */
        float scale = 1, ox = 0, oy = 0;
        final int ink = Color.rgb(26, 49, 63), paper = 0xfff7faf4, cream = Color.rgb(252, 248, 239), teal = Color.rgb(21, 112, 113), gold = Color.rgb(245, 191, 65), navy = 0xff173949, amber = 0xffedb95b, muted = 0xff9fb9bf;
        Typeface regular, bold;
        Canvas canvas;
        boolean dark;
        ArrayList<Hit> hits = new ArrayList<>();
        /**
         * Loaded on demand. Vehicle-specific bitmaps are recycled in ensureRide and scene art in
         * ensureJourney, so only the current choice stays in memory.
         */
        Bitmap cityArt, journeyArt, journeyEmission, cityEmission, guestsArt, finaleArt, rideArt, bitzerArt, bitzerRestArt, shaunRestArt, shaunLookArt, horseRestArt, extraGuests, pathArt, oddArt;
        ChaseSprites bitzerRun, bitzerRest, shaunRest, shaunRun, shaunLook, horseRun, horseRest;
        TrainWheels trainWheels;
        ArtLighting.Headlamp rideLamp;
        /**
         * Indexed by scene number. ensureJourney clears every slot when the scene changes and then
         * fills only the slot for a panorama scene.
         */
        Bitmap[] landscapes = new Bitmap[6];
        Bitmap[] thumbs = new Bitmap[vehicles.length];
        Bitmap[] sceneThumbs = new Bitmap[scenes.length];
        Rect[] thumbBounds = new Rect[vehicles.length], guestBounds = new Rect[4], extraBounds = new Rect[4], oddBounds = new Rect[4];
        Rect rideBounds, finaleBounds, finaleFrames[] = new Rect[4];
        Rect[] horseFrames = new Rect[4];
        final float[] runnerFeet = new float[4];
        /**
         * A LightingColorFilter multiplies each channel by the given colour and adds 0, so night
         * art is darkened and tinted blue without changing alpha.
         */
        final ColorFilter nightFilter = new LightingColorFilter(0xff8796ab, 0);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Path ridePanes, meadowBlade = new Path();
        long downAt; float downX, downY;
        /**
         * -1 matches no real index, which forces the first call to ensureRide or ensureJourney to
         * load art.
         */
        int loadedScene = -1, loadedVehicle = -1, renderPhase = 0;
        /**
         * True only inside onDraw, so framePhase hands every helper the phase captured at the
         * start of the frame even if the cache refreshes part-way through.
         */
        boolean drawingFrame = false;
        final JourneyMotion chase = new JourneyMotion();
        JourneyTrack journeyTrack;
        final RectF journeyTarget = new RectF(), groundTarget = new RectF(), chaseTarget = new RectF(), chaseShadow = new RectF();
        final ColorFilter chaseNightFilter = new LightingColorFilter(0xffa9bad6, 0);
        final RectF oddTarget = new RectF();
        final ColorFilter finaleNightFilter = new LightingColorFilter(0xffd6deef, 0);
        final ArrivalArt arrivalArt = new ArrivalArt();
        final Shader cloudDay = new RadialGradient(0, 0, 49, 0xaafaf8ee, 0x00faf8ee, Shader.TileMode.CLAMP);
        final Shader cloudOvercast = new RadialGradient(0, 0, 49, 0xb3d5dae0, 0x00d5dae0, Shader.TileMode.CLAMP);
        final Shader cloudNight = new RadialGradient(0, 0, 49, 0x80788598, 0x00788598, Shader.TileMode.CLAMP);
        final Random surpriseRandom = new Random();
        /**
         * Seeded randomly once per Board and reshuffled with a new seed each time timer starts a
         * fresh round.
         */
        final Surprises surprises = new Surprises(surpriseRandom.nextLong());
        /**
         * -1 lets surprises choose. A value of 0 or more forces that guest. -2 turns surprises off
         * entirely.
         */
        int surpriseOverride = -1;
        int sheet = 0, choiceGroup = 0; // 1 = Fahrzeug, 2 = Landschaft
        int loadedFinale = -1;
        final float[] finaleFootX = new float[4], finaleFootY = new float[4];
        final RectF finaleTarget = new RectF();
        float finaleHeight;
        /**
         * A 16-step loop of pose indices into the 2×2 finale atlas. finalePose advances one step
         * every 200 ms.
         */
        final int[] finalePoses = {0,1,2,2,1,0,0,1,2,3,2,1,0,0,0,0};
        /**
         * When 0 or more, replaces the real time since completion in finaleTime. skyTime treats
         * animationOverride in the same way.
         */
        long finaleOverride = -1;
        boolean finaleLoadFailed = false;
        long skyStarted = SystemClock.elapsedRealtime(), animationOverride = -1, moonMinute = -1;
        double moonCycle = 0;
        /**
         * Loads both typefaces and the home-page city art with its night emission layer. If the
         * art fails to load, cityArt stays null and world skips drawing it.
         */
        Board() {
            super(MainActivity.this); setFocusable(true);
            regular = Typeface.createFromAsset(getAssets(), "Andika-Regular.ttf");
            bold = Typeface.createFromAsset(getAssets(), "Andika-Bold.ttf");
            try {
                cityArt = loadJourneyBitmap("leipzig-clay-v310.png");
                cityEmission = JourneyLighting.cityEmission(cityArt);
            } catch (Exception ignored) {}
            setContentDescription("Syrania: Wetter, Zahnputztimer und Tagesuhr");
        }
        // Waehrend eines Zeichendurchlaufs gilt eine feste Tagesphase.
        int framePhase() { return drawingFrame ? renderPhase : phase(); }

        /**
         * Decodes an asset in two passes. The first reads only the size. The second decodes with
         * inSampleSize doubled until the width is at most 1.2 × maxWidth. For a 4000 px wide image
         * and maxWidth 1600 the limit is 1920, so the sample size goes 1 → 2 (2000 px) → 4 (1000
         * px). The stream is opened again because the first decode has consumed it.
         */
        Bitmap loadBitmap(String name, int maxWidth) throws IOException {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream input = getAssets().open(name)) { BitmapFactory.decodeStream(input, null, bounds); }
            bounds.inSampleSize = 1;
            while (bounds.outWidth / bounds.inSampleSize > maxWidth * 1.2) bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            try (InputStream input = getAssets().open(name)) { return BitmapFactory.decodeStream(input, null, bounds); }
        }
        /**
         * Shrinks source to the tight box around pixels whose alpha is above 32, scanning one row
         * at a time. The bounds start inverted (left at the right edge, and so on), so any opaque
         * pixel pulls them inward. If no pixel qualifies, right never exceeds left and the whole
         * source rectangle is returned unchanged.
         */
        Rect opaqueBounds(Bitmap bitmap, Rect source) {
            int left = source.right, right = source.left, top = source.bottom, bottom = source.top;
            int[] row = new int[source.width()];
            for (int y = source.top; y < source.bottom; y++) {
                bitmap.getPixels(row, 0, row.length, source.left, y, row.length, 1);
                for (int x = 0; x < row.length; x++) if (Color.alpha(row[x]) > 32) {
                    left = Math.min(left, source.left + x); right = Math.max(right, source.left + x + 1);
                    top = Math.min(top, y); bottom = Math.max(bottom, y + 1);
                }
            }
            return right > left ? new Rect(left, top, right, bottom) : source;
        }
        /**
         * Reloads the vehicle art only when the vehicle has changed. Every vehicle-specific bitmap
         * is recycled and every sprite set, lamp and wheel object is cleared first, so nothing
         * from the previous choice can be drawn. loadedVehicle is set before loading, so a failed
         * load is not retried every frame; rideArt then stays null and drawRide returns early.
         */
        void ensureRide() {
            if (loadedVehicle == vehicle) return;
            if (rideArt != null) { rideArt.recycle(); rideArt = null; }
            if (bitzerArt != null) { bitzerArt.recycle(); bitzerArt = null; }
            if (shaunLookArt != null) { shaunLookArt.recycle(); shaunLookArt = null; }
            if (shaunRestArt != null) { shaunRestArt.recycle(); shaunRestArt = null; }
            if (bitzerRestArt != null) { bitzerRestArt.recycle(); bitzerRestArt = null; }
            if (horseRestArt != null) { horseRestArt.recycle(); horseRestArt = null; }
            horseRun = horseRest = shaunRun = shaunLook = bitzerRun = shaunRest = bitzerRest = null; loadedVehicle = vehicle;
            rideLamp = null; trainWheels = null;
            try {
                // Animal sheets are decoded to about 1000 px wide and trains to about 1600.
                // rideBounds trims the transparent margin so sizing uses the visible body.
                rideArt = loadBitmap(rideFiles[vehicle], isAnimal() ? 1000 : 1600);
                rideBounds = opaqueBounds(rideArt, new Rect(0, 0, rideArt.getWidth(), rideArt.getHeight()));
                ridePanes = ArtLighting.windows(vehicle, rideArt.getWidth(), rideArt.getHeight());
                // Only trains get a headlamp and animated wheels. Both use rideBounds and
                // rideWidth so they line up with the scaled art.
                if (!isAnimal()) {
                    rideLamp = new ArtLighting.Headlamp(vehicle, rideArt.getWidth(),
                        rideArt.getHeight(), rideBounds, rideWidth());
                    trainWheels = new TrainWheels(vehicle, rideArt, rideBounds, rideWidth());
                }
                if (isHorse()) {
                    horseRun = HorseSprites.run(vehicle, rideArt);
                    // horseFrames shares the run sprite's frame array, so it stays current
                    // whenever horse art is reloaded.
                    horseFrames = horseRun.frames;
                    horseRestArt = loadBitmap(vehicle == 3 ? "horse-rest-clay-v310.png"
                        : vehicle == 4 ? "pony-rest-clay-v310.png" : "friesian-rest-clay-v310.png", 400);
                    horseRest = HorseSprites.rest(vehicle, horseRestArt);
                }
                // The chase pair needs five bitmaps: two run sheets, two rest poses and a
                // look-back sheet. All are recycled together at the top of this method.
                if (vehicle == 7) {
                    shaunRun = ChaseSprites.shaun(rideArt);
                    bitzerArt = loadBitmap("bitzer-run-v39.png", 1000);
                    bitzerRun = ChaseSprites.bitzer(bitzerArt);
                    shaunRestArt = loadBitmap("shaun-rest-v39.png", 400);
                    shaunRest = ChaseSprites.single(shaunRestArt, 1254, 1254, 640, 1085, 820);
                    bitzerRestArt = loadBitmap("bitzer-rest-v39.png", 400);
                    bitzerRest = ChaseSprites.single(bitzerRestArt, 1254, 1254, 660, 1190, 1124);
                    shaunLookArt = loadBitmap("shaun-look-v39.png", 1000);
                    shaunLook = ChaseSprites.shaunLook(shaunLookArt);
                }
            } catch (Exception e) { Log.w("SyraniaArt", "Reisemotiv konnte nicht geladen werden", e); }
        }
        /**
         * Opens the vehicle sheet with the train or animal tab preselected to match the current
         * ride. settingsOpen keeps tick from entering idle while the sheet is shown.
         */
        void chooseRide() { wake(); settingsOpen = true; choiceGroup = isAnimal() ? 1 : 0; sheet = 1; invalidate(); }
        /**
         * Animals are drawn as sprites and return early. Trains are scaled so their opaque width
         * equals rideWidth, with the bottom edge at y 383. The bounce is sin(distance / 17) ×
         * 0.45, multiplied by speed / 30 capped at 1, so a stopped train stays still; at speed 15
         * the peak bounce is about 0.225 px.
         */
        void drawRide(float left, long elapsed) {
            ensureRide(); if (rideArt == null) return; color(Color.WHITE);
            if (vehicle == 7) { chase.sample(elapsed); drawSheep(left + 145, 389, elapsed); return; }
            if (isHorse()) {
                chase.sample(elapsed);
                drawHorse(left + 65, 380, false, elapsed);
                drawHorse(left + 200, 389, true, elapsed);
                return;
            }
            float w = rideWidth(), h = rideBounds.height() * w / rideBounds.width();
            chase.sample(elapsed);
            float speed = chase.trainSpeed(w * TrainWheels.JOURNEY_SCALE);
            double distance = chase.trainDistance(w * TrainWheels.JOURNEY_SCALE);
            float bounce = (float) Math.sin(distance / 17.0) * 0.45f
                    * Math.min(1, speed / 30f);
            canvas.save(); canvas.translate(left, 383 - h + bounce);
            canvas.scale(w / (float) rideBounds.width(), w / (float) rideBounds.width());
            canvas.translate(-rideBounds.left, -rideBounds.top);
            // Steam puffs appear only for vehicles 0 and 1 while moving. Each of the four puffs
            // has an age from 0 to 70, taken from elapsed / 80 plus a stagger of 17. The puff
            // grows, drifts up and left, and its alpha falls from 95 to 25 as it ages.
            if (speed > 1 && (vehicle == 0 || vehicle == 1)) {
                float sx = rideArt.getWidth() * 0.90f;
                float sy = rideArt.getHeight() * (vehicle == 0 ? 0.240f : 0.100f);
                for (int i = 0; i < 4; i++) {
                    float age = (elapsed / 80f + i * 17) % 70;
                    circle(sx - age * 1.4f, sy - age * 2f,
                        7 + age * 0.25f, Color.argb((int) (95 - age), 211, 221, 228));
                }
                color(Color.WHITE);
            }
            // The beam is drawn before the bitmap so it shows from behind the engine. The glazing
            // and lamp lens are drawn after it so they sit on top.
            if (sceneNight() && rideLamp != null) rideLamp.beam(canvas);
            canvas.drawBitmap(rideArt, 0, 0, p);
            if (trainWheels != null) trainWheels.draw(canvas, distance, sceneNight());
            ArtLighting.glazing(canvas, rideArt, ridePanes, sceneNight());
            if (rideLamp != null) rideLamp.lens(canvas, sceneNight());
            canvas.restore();
        }
        /**
         * Draws an oval ground shadow 2 × w wide under a runner. Dust puffs appear only above
         * speed 86; each puff's age cycles over 850 ms, and seed offsets the cycle so runners do
         * not puff in step. For example, at elapsed 425 with seed 0, puff 0 is halfway through,
         * drawn 3.5 px in radius and at half of its starting alpha.
         */
        void chaseGround(float x, float y, float w, float leanX, float speed, long elapsed,
                int seed) {
            color(sceneNight() ? 0x52070e18 : 0x381d2920);
            chaseShadow.set(x - w + leanX, y - 2, x + w - leanX, y + 7);
            canvas.drawOval(chaseShadow, p);
            if (speed > 86 && elapsed > 0) for (int i = 0; i < 4; i++) {
                float age = ((elapsed + i * 173 + seed) % 850) / 850f;
                circle(x - 55 - age * (25 + speed * 0.24f), y - age * 12,
                    2 + age * 5, Color.argb((int) ((1 - age) * (sceneNight() ? 24 : 50)),
                    0xcf, 0xbb, 0x93));
            }
        }
        void drawChase(long elapsed) {
            ensureRide();
            chase.sample(elapsed);
            // Boden trennt alle Schichten: erst Schatten, dann Hund, dann Schaf.
            chaseGround(chase.bitzerX, 477, 46, 0, chase.bitzerSpeed, elapsed, 91);
            chaseGround(chase.shaunX, 483, 73, 0, chase.shaunSpeed, elapsed, 0);
            // The rest pose covers the first second and everything from 117 800 ms on. Run frames
            // are drawn in between, and the rest sprite is always drawn with frame 0.
            boolean rest = elapsed < 1000 || elapsed >= 117800;
            ChaseSprites sprite = rest ? bitzerRest : bitzerRun;
            if (sprite != null) sprite.draw(canvas, rest ? 0 : chase.bitzerFrame + 1,
                chase.bitzerX, 477, 174, sceneNight());
            drawSheep(chase.shaunX, 483, elapsed);
        }
        /**
         * While running, the look-back sheet replaces the run sheet whenever chase reports
         * shaunLooksBack and that sheet loaded. Run frames are offset by 2 from chase.shaunFrame.
         */
        void drawSheep(float left, float top, long elapsed) {
            boolean sheepRest = elapsed < 1000 || elapsed >= 117800;
            ChaseSprites sprite = sheepRest ? shaunRest
                : chase.shaunLooksBack && shaunLook != null ? shaunLook : shaunRun;
            if (sprite != null) sprite.draw(canvas, sheepRest ? 0 : chase.shaunFrame + 2,
                left, top, 151, sceneNight());
        }
        /**
         * Base size is 119 for the front horse and 132 for the back horse, then scaled by vehicle:
         * 0.78 for vehicle 4 and 1.05 for vehicle 5. For example, the back horse of vehicle 4 is
         * drawn at 102.96. The back horse adds 3 to the frame index returned by
         * HorseSprites.frame.
         */
        void drawHorse(float left, float top, boolean back, long elapsed) {
            float scale = (back ? 132 : 119) * (vehicle == 4 ? 0.78f : vehicle == 5 ? 1.05f : 1);
            // Jede Figur bleibt einem eigenen Abstand zugeordnet.
            float distance = back ? chase.secondHorseDistance : chase.horseDistance;
            boolean rest = elapsed < 1000 || elapsed >= 117800;
            ChaseSprites sprite = rest ? horseRest
                : horseRun;
            if (sprite != null) sprite.draw(canvas, rest ?
                0 : HorseSprites.frame(vehicle, distance, scale)
                    + (back ? 3 : 0), left, top, scale, sceneNight());
        }
        /**
         * Every drawing helper starts through here, which clears any shader and stroke style left
         * by earlier code. Without it a gradient could leak into the next shape.
         */
        void color(int c) { p.setColor(c); p.setShader(null); p.setStyle(Paint.Style.FILL); }
        void text(String s, float x, float y, float size, int c, boolean b) {
            color(c); p.setTextSize(size); p.setTypeface(b ? bold : regular); canvas.drawText(s, x, y, p); }
        void center(String s, float cx, float y, float size, int c, boolean b) {
            // The typeface and size are set before measuring, because the measured width depends
            // on them; text then draws from half that width left of cx.
            p.setTypeface(b ? bold : regular); p.setTextSize(size); text(s, cx - p.measureText(s)/2, y, size, c, b); }
        void rect(float x, float y, float w, float h, int c, float r) { color(c); canvas.drawRoundRect(new RectF(x,y,x+w,y+h), r, r, p); }
        void circle(float x, float y, float r, int c) { color(c); canvas.drawCircle(x, y, r, p); }
        void line(float x1, float y1, float x2, float y2, int c, float width) { color(c); p.setStrokeWidth(width); canvas.drawLine(x1, y1, x2, y2, p); }

        /**
         * Scales by the smaller of width / 1024 and height / 600 and centres the result. On a
         * 1280×800 view the scale is 1.25 (the width limits), ox is 0 and oy is 25. The phase is
         * captured once per frame, and drawingFrame is cleared in finally so an exception cannot
         * leave framePhase frozen. The idle screen skips the rail and the sheet, so its frame
         * registers no hits.
         */
        @Override protected void onDraw(Canvas c) {
            canvas = c; scale = Math.min(getWidth()/1024f, getHeight()/600f); ox = (getWidth()-scale*1024)/2; oy = (getHeight()-scale*600)/2;
            canvas.drawColor(ink); canvas.save(); canvas.translate(ox, oy); canvas.scale(scale, scale);
            hits.clear(); renderPhase = phase(); drawingFrame = true; dark = renderPhase == 5;
            try {
                if (idle) { drawIdle(); return; }
                // The choice sheet is drawn last and clears the hit list, so while it is open only
                // its own targets respond.
                if (page == 1) drawTabletRide(); else if (page == 2) drawTabletDay(); else if (page == 3) drawTabletForecast(); else if (page == 4) drawTabletHistory(); else drawTabletHome();
                tabletRail(); if (sheet != 0) drawChoiceSheet();
            } finally {
                drawingFrame = false; canvas.restore();
            }
        }

        /**
         * Draws a weather symbol centred at cx, cy. Code 0 draws only the sun, 1–3 sun and cloud,
         * 4–50 a cloud, and 51 or more a cloud with three marks below it. Snow codes (71–77, 85,
         * 86) draw white crosses, other codes slanted teal drops.
         */
        void weatherIcon(int code, float cx, float cy, float scale) {
            canvas.save(); canvas.translate(cx, cy); canvas.scale(scale, scale);
            if (code <= 3) { for (int i=0;i<8;i++) { double a=Math.PI*i/4; line((float)Math.cos(a)*55,(float)Math.sin(a)*55,(float)Math.cos(a)*67,(float)Math.sin(a)*67,gold,5); } circle(0,0,40,gold); }
            if (code > 0) { circle(5,8,35,cream); circle(43,12,28,cream); circle(-22,18,23,cream); rect(-25,13,83,32,cream,15); }
            if (code >= 51) for (int i=0;i<3;i++) { float x=-13+i*27; if (code >= 71 && code <= 77 || code == 85 || code == 86) { line(x,55,x,76,0xffffffff,4); line(x-8,65,x+8,65,0xffffffff,4); } else line(x,57,x-5,77,teal,5); }
            canvas.restore();
        }
        double currentMoon() { refreshSceneTime(false); return cachedMoon; }

        void moon(float x, float y, float r, int color) {
            drawMoon(x, y, r, currentMoon());
        }
        /**
         * Builds the lit part of the moon from 1 px rows. For each row, halfWidth is the circle's
         * half-chord and offset is halfWidth × cos(2π × fraction). Below 0.5 the lit span runs
         * from offset to the right edge, otherwise from the left edge to −offset. At fraction 0
         * every row is empty; at 0.25 the cosine is 0 and the right half is lit. South of the
         * equator the whole disc is rotated 180°.
         */
        void drawMoon(float x, float y, float r, double fraction) {
            canvas.save();
            if (lat < 0) canvas.rotate(180, x, y);
            Path crescent = new Path();
            double angle = 2 * Math.PI * fraction;
            for (int dy = (int) -r; dy <= r; dy++) {
                float halfWidth = (float) Math.sqrt(Math.max(0, r * r - dy * dy));
                float offset = (float) (halfWidth * Math.cos(angle));
                float left  = fraction < 0.5 ?  offset : -halfWidth;
                float right = fraction < 0.5 ? halfWidth : -offset;
                crescent.addRect(x + left, y + dy, x + right, y + dy + 1, Path.Direction.CW);
            }
            color(0xfffff1c7); canvas.drawPath(crescent, p);
            // Crater spots are clipped to the lit shape, so they never show on the dark part of
            // the disc.
            canvas.save(); canvas.clipPath(crescent);
            for (int i = 0; i < 11; i++)
                circle(x + ((i * 37) % 61 - 30) * r / 43, y + ((i * 23) % 57 - 28) * r / 43,
                    r * (2 + i % 4) / 43, 0x17716e6a);
            canvas.restore();
            canvas.restore();
        }
        /**
         * Milliseconds since the Board was created, unless animationOverride pins a fixed value.
         * Star twinkle, meteor and comet timing all run from this clock.
         */
        long skyTime() { return animationOverride >= 0 ? animationOverride
                : SystemClock.elapsedRealtime() - skyStarted; }
        /**
         * Draws nothing by day or at 85 % cloud or more. Visibility falls off as 1 − clouds / 110;
         * at 50 % cloud, stars keep about 55 % of their alpha. Stars are placed with modular
         * arithmetic on their index, so they sit in the same spots every frame and only their
         * brightness twinkles.
         */
        void nightSky(float top) {
            if (!sceneNight()) return;
            double clouds = cloudAmount(); if (clouds >= 85) return;
            float visibility = (float) (1 - clouds / 110);
            long time = skyTime();
            for (int i = 0; i < 76; i++) {
                float x = 105 + (i * 137) % 905, y = top + 12 + (i * 47) % 210;
                float twinkle = (float) (0.6 + 0.4 * Math.sin(time / 1700.0 + i * 1.8));
                circle(x, y, 0.6f + (i % 3) * 0.45f, Color.argb(
                    (int) ((90 + 150 * twinkle) * visibility), 229, 239, 255));
                // Every 17th star (indices 0, 17, 34, 51 and 68) gets a small cross sparkle.
                if (i % 17 == 0) { line(x - 3, y, x + 3, y, 0x88e8f4ff, 1); line(x, y - 3, x, y + 3, 0x88e8f4ff, 1); }
            }
            // The day page draws its own larger moon, so this one is left out there.
            if (page != 2) { glow(706, 64, 27, 0x08fff1cf); moon(706, 64, 18, 0xff12263d); }
            // A meteor is drawn while eventProgress is non-negative. Its alpha follows sin(π ×
            // progress), which fades it in and out. It is hidden on the ride page.
            double meteor = Core.eventProgress(time, 47000, 12000, 1400);
            if (page != 1 && meteor >= 0) {
                float mx = 360 + 320 * (float) meteor, my = 27 + 110 * (float) meteor;
                int alpha = (int) (255 * Math.sin(meteor * Math.PI));
                p.setShader(new LinearGradient(mx - 100, my - 36, mx, my, 0x00dcf3ff, Color.argb(alpha, 235, 250, 255), Shader.TileMode.CLAMP));
                p.setStrokeWidth(2); canvas.drawLine(mx - 100, my - 36, mx, my, p); p.setShader(null);
                glow(mx, my, 5, Color.argb(alpha, 255, 255, 238));
            }
            double comet = Core.eventProgress(time, 193000, 75000, 14000);
            if (page != 1 && comet >= 0) {
                float cx = 130 + 850 * (float) comet;
                float cy = top + 108 + (float) Math.sin(comet * Math.PI * 2) * 17;
                canvas.save(); canvas.translate(cx, cy); canvas.rotate(-8);
                glow(-23, 2, 20, 0x5586f3ff); color(0xff9db7c8);
                canvas.drawOval(new RectF(-23, -4, 25, 8), p); color(0xffd5f2fa);
                canvas.drawOval(new RectF(-10, -15, 12, 3), p);
                for (int i = 0; i < 4; i++) circle(-13 + i * 9, 5, 2, 0xffa3ffcd);
                canvas.restore();
            }
        }
        /**
         * Returns null whenever the weather is not usable. Every scene helper checks for that and
         * falls back to clear defaults.
         */
        JSONObject currentScene() { return weather.usable() ? weather.data.optJSONObject("current") : null; }
        boolean sceneNight() { return framePhase() == 5; }
        int sceneCode() { JSONObject current = currentScene(); return current == null ? -1 : current.optInt("weather_code", -1); }
        /**
         * Uses the reported cloud_cover when present. Otherwise it estimates from the weather code
         * (0 → 0, 1 → 25, 2 → 65, anything else → 100) and clamps to 0..100. With no weather at
         * all it returns 0.
         */
        double cloudAmount() {
            JSONObject current = currentScene(); if (current == null) return 0;
            int code = sceneCode();
            return Math.max(0, Math.min(100, current.optDouble("cloud_cover",
                code == 0 ? 0 : code == 1 ? 25 : code == 2 ? 65 : 100)));
        }
        long[] calculatedSunTimes() { refreshSceneTime(false); return cachedSunTimes; }
        long sunSceneTime() { refreshSceneTime(false); return cachedSunTime; }
        double[] sceneSunPosition() { refreshSceneTime(false); return cachedSunPosition; }
        /**
         * Overcast above 75 % gives a grey base, night a dark navy, phases 0 and 4 a warm dawn or
         * dusk tone, and any other phase blue. The sun appears only when its first value is
         * positive, which sets its height as sin(value) × 270 above top + 300. Its second value
         * divided by 2π sets the position across 868 px; for example, π puts the sun at x 558.
         */
        void sceneSky(float top, float bottom) {
            boolean night = sceneNight(); double clouds = cloudAmount();
            int phase = framePhase();
            int base = clouds > 75 ? (night ? 0xff1c2939 : 0xff9aaebd)
                : night ? 0xff10213b : phase == 0 || phase == 4 ? 0xffd9a98e : 0xff8ac7e3;
            color(base); p.setShader(new LinearGradient(0, top, 0, bottom, base, night ? 0xff34445c : 0xffe8ded0, Shader.TileMode.CLAMP));
            canvas.drawRect(0, top, 1024, bottom, p); p.setShader(null);
            if (night) nightSky(top);
            else if (clouds < 80 && page != 2) { double[] sun = sceneSunPosition();
                if (sun[0] > 0) { float sx = 124 + (float) (sun[1] / Math.PI / 2) * 868, sy = top + 300 - (float) Math.sin(sun[0]) * 270;
                    glow(sx, sy, 53, 0x35ffdf81); circle(sx, sy, 19, sun[0] < 0.15 ? 0xffffb365 : 0xffffdf87); } }
            // On the ride page the back-layer surprise guests are drawn here, after the sky and
            // before the clouds.
            if (page == 1) drawSurprise(elapsed(), false);
            // One cloud group per 13 % of cover, rounded up: 100 % gives 8 groups and 25 % gives
            // 2. drift adds one pixel every 500 ms and wraps every 150 px, which is 75 s.
            int count = (int) Math.ceil(clouds / 13); float drift = (SystemClock.elapsedRealtime() / 500f) % 150;
            for (int i = 0; i < count; i++) {
                // Wrapping over 1240 and shifting by −80 lets each group enter and leave
                // off-screen instead of popping in at the edges.
                float x = (i * 173 + drift) % 1240 - 80, y = top + 28 + (i % 3) * 27;
                for (int j = 0; j < 5; j++) {
                    float cx = x + j * 21, cy = y + (float) Math.sin(j * 2 + i) * 9;
                    color(night ? 0x80788598 : clouds > 75 ? 0xb3d5dae0 : 0xaafaf8ee);
                    p.setShader(night ? cloudNight : clouds > 75 ? cloudOvercast : cloudDay);
                    canvas.save(); canvas.translate(cx, cy); canvas.scale(1.4f, 0.68f);
                    canvas.drawCircle(0, 0, 49, p); canvas.restore(); p.setShader(null);
                }
            }
        }
        /**
         * Full atmosphere: the dusk or night wash plus any precipitation.
         */
        void sceneAtmosphere(float top, float bottom) {
            sceneAtmosphere(top, bottom, true, true);
        }
        // Szenenatmosphaere: Daemmerungs- und Nachtschleier, Wolkendunst, Nebel und Niederschlag.
        void sceneAtmosphere(float top, float bottom, boolean includeDuskWash,
                boolean includePrecipitation) {
            JSONObject current = currentScene(); boolean night = sceneNight();
            canvas.save(); canvas.clipRect(0, top, 1024, bottom);
            // The night wash is a vertical gradient that is clear at the top and reaches its full
            // tint by 55 % of the height, so the sky stays readable while the land darkens. Dawn
            // and dusk (phases 0 and 4) get a flat warm tint instead.
            if (includeDuskWash && night) {
                color(0x94102342);
                p.setShader(new LinearGradient(0, top, 0, bottom,
                    new int[]{0x00102342, 0x90102342, 0x94102342},
                    new float[]{0f, .55f, 1f}, Shader.TileMode.CLAMP));
                canvas.drawRect(0, top, 1024, bottom, p); p.setShader(null);
            } else if (includeDuskWash && (framePhase() == 0 || framePhase() == 4)) rect(0, top, 1024, bottom - top, 0x35d8804d, 0);
            // Without weather only the dusk or night wash applies. The clip is restored before
            // returning so the canvas stack stays balanced.
            if (current == null) { canvas.restore(); return; }
            // Snow and rain are chosen from the weather code ranges. A code that is in neither set
            // draws no particles.
            int code = sceneCode(); boolean snow = code >= 71 && code <= 77 || code == 85 || code == 86, rain = code >= 51 && code <= 67 || code >= 80 && code <= 82 || code >= 95;
            if (includeDuskWash && cloudAmount() > 75) rect(0, top, 1024, bottom - top, 0x3433475a, 0);
            // Fog codes 45 and 48 add five stacked translucent bands. Each band is 1 px taller
            // than its share so no gap shows between them.
            if (includeDuskWash && (code == 45 || code == 48)) for (int i=0;i<5;i++) rect(0, top + i * (bottom - top) / 5f, 1024, (bottom - top) / 5f + 1, 0x66dbe2e3, 0);
            if (includePrecipitation && (rain || snow)) {
                // Rain uses 25 + 20 × precipitation drops, capped at 100; 2 mm gives 65 drops, and
                // a missing value counts as 1. Snow always uses 48 flakes. Wind, capped at 35,
                // drifts particles sideways and slants the rain.
                double precipitation = current.optDouble("precipitation", 1); int count = rain ? (int) Math.min(100, 25 + precipitation * 20) : 48;
                float clock = SystemClock.elapsedRealtime() / 1000f; float wind = (float) Math.min(35, current.optDouble("wind_speed_10m", 5));
                for (int i = 0; i < count; i++) {
                    // Flakes fall 24 px/s and drops 210 px/s. The modulo wraps each particle back
                    // to the top once it passes bottom.
                    float ageY = (i * 67 + clock * (snow ? 24 : 210)) % (bottom - top);
                    float x = ((i * 139 + clock * wind * 2) % 1100) - 35;
                    if (snow) circle(x, top + ageY, 2 + i % 3, 0xddffffff);
                    else line(x, top + ageY, x - 3 - wind * .2f, top + ageY + 13, 0x996c9abb, 1.6f);
                }
            }
            canvas.restore();
        }
        /**
         * A radial gradient from the colour to the same RGB with zero alpha (masking with 0xffffff
         * clears the alpha byte), giving a soft halo.
         */
        void glow(float x, float y, float r, int color) {
            color(color); p.setShader(new RadialGradient(x, y, r, color, color & 0xffffff, Shader.TileMode.CLAMP));
            canvas.drawCircle(x, y, r, p); p.setShader(null);
        }
        // Nachtlichter der Stadt ohne Farbfilter deckungsgleich ueber das Stadtbild legen.
        void cityLights(float x, float y, float width, float height) {
            if (cityEmission == null) return;
            color(Color.WHITE);
            journeyTarget.set(x, y, x + width, y + height);
            canvas.drawBitmap(cityEmission, null, journeyTarget, p);
        }
        /**
         * Names longer than 24 characters are cut to 23 and given an ellipsis, so the result is
         * never longer than 24.
         */
        String place() { return city.length() > 24 ? city.substring(0, 23) + "…" : city; }
        void label(String s, float x, float y, float size, int color) { text(s, x, y, size, color, false); }
        void display(String s, float x, float y, float size, int color) { color(color); p.setTypeface(regular); p.setTextSize(size); canvas.drawText(s, x, y, p); }

        /**
         * Draws a rounded button and registers a hit with the same box, so the visible button and
         * the tappable area always match.
         */
        void action(String s, float x, float y, float w, float h, boolean gold, Runnable run) {
            rect(x, y, w, h, gold ? amber : 0xedf5f4ec, 18); center(s, x+w/2, y+h/2+7, 20, navy, true); hits.add(new Hit(x, y, w, h, run));
        }
        /**
         * Fills a rectangle with a left-to-right gradient from colour a to colour b. The pages use
         * it to darken the side behind their text.
         */
        void shade(float x1, float y1, float x2, float y2, int a, int b) {
            color(a); p.setShader(new LinearGradient(x1, y1, x2, y1, a, b, Shader.TileMode.CLAMP)); canvas.drawRect(x1, y1, x2, y2, p); p.setShader(null);
        }
        /**
         * Draws the 92 px navigation rail. The "Heute" tab also stays highlighted on the forecast
         * and history pages, which are reached from home. Tab taps clear any phase preview.
         * Tapping "Eltern" only shows a hint; the actual long press on that area is detected in
         * onTouchEvent.
         */
        void tabletRail() {
            rect(0,0,92,600,navy,0); circle(46,48,22,amber); center("w",46,57,30,navy,true);
            String[] names = {"Heute", "Reise", "Tag"};
            for (int i = 0; i < 3; i++) {
                float y = 140 + i * 98;
                boolean selected = page == i || i == 0 && (page == 3 || page == 4); int color = selected ? navy : 0xffc1d1d1;
                if (selected) rect(10,y,72,79,amber,22);
                if (i == 0) { float cy = y + 27; circle(46, cy, 10, color); for (int s = 0; s < 8; s++) { double a = s * Math.PI / 4; line(46 + (float)Math.cos(a) * 14, cy + (float)Math.sin(a) * 14, 46 + (float)Math.cos(a) * 18, cy + (float)Math.sin(a) * 18, color, 2); } }
                else if (i == 1) { rect(31,y+13,30,24,color,6); rect(36,y+17,20,9,selected ? amber : navy,2); circle(36,y+39,3,color); circle(56,y+39,3,color); }
                else { color(color); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2); canvas.drawCircle(46,y+27,15,p); p.setStyle(Paint.Style.FILL); line(46,y+27,46,y+17,color,2); line(46,y+27,54,y+31,color,2); }
                center(names[i],46,y+63,16,color,true); final int target=i; hits.add(new Hit(10,y,72,79, () -> { page = target; preview = -1; wake(); }));
            }
            center("Verlauf",46,464,13,muted,false); hits.add(new Hit(8,431,76,52, () -> { page=4; wake(); }));
            center("Eltern",46,552,15,0xffffffff,false); hits.add(new Hit(8,521,76,58, () -> Toast.makeText(MainActivity.this,"Für Eltern: 2 Sekunden gedrückt halten",Toast.LENGTH_SHORT).show()));
        }

        /**
         * The home city art is scaled to 535 px high at y 65 and panned back and forth by (1 −
         * cos(t·π / 120000)) / 2, which goes 0 → 1 → 0 over 240 s. With 1600 px wide art, left
         * moves between 92 and −576, so the right edge just reaches 1024.
         */
        RectF cityRect(boolean journey) {
            if (journey) {
                ensureJourney(); chase.sample(elapsed());
                return journeyRect();
            }
            float w = cityArt.getWidth() * 535f / cityArt.getHeight();
            double cycle = skyTime(); float left = 92 - (float) ((1 - Math.cos(cycle * Math.PI / 120000)) / 2) * (w - 932);
            return new RectF(left, 65, left + w, 600);
        }
        /**
         * The panorama files stack two scenes vertically. Scenes 3 and 5 use the lower half and
         * all others the upper half.
         */
        Rect panoramaSource(Bitmap bitmap, int scene) {
            int half = bitmap.getHeight() / 2;
            return new Rect(0, scene == 3 || scene == 5 ? half : 0, bitmap.getWidth(),
                scene == 3 || scene == 5 ? bitmap.getHeight() : half);
        }
        /**
         * The path texture is loaded once, regardless of scene. When the scene changes, the old
         * journey art, its emission layer and every landscape slot are recycled first. loadedScene
         * is set before loading, so a failure is logged once and not retried every frame.
         */
        void ensureJourney() {
            if (pathArt == null) try { pathArt = loadBitmap("path-texture.png", 1200); }
                catch (Exception ignored) {}
            if (loadedScene == scene) return;
            if (journeyArt != null) { journeyArt.recycle(); journeyArt = null; }
            if (journeyEmission != null) { journeyEmission.recycle(); journeyEmission = null; }
            for (int i=0;i<landscapes.length;i++) if (landscapes[i] != null) { landscapes[i].recycle(); landscapes[i] = null; }
            loadedScene = scene;
            try {
                // Scenes 0 and 1 use the city art and scene 4 the wide meadow, each with a night
                // emission layer. Scenes 2, 3 and 5 use a stacked panorama without one.
                if (scene < 2) {
                    journeyArt = loadJourneyBitmap("leipzig-clay-v310.png");
                    journeyEmission = JourneyLighting.cityEmission(journeyArt);
                } else if (scene == 4) {
                    journeyArt = loadJourneyBitmap("meadow-journey-wide.png");
                    journeyEmission = JourneyLighting.meadowEmission(journeyArt);
                } else landscapes[scene] = loadBitmap(landscapeFile(scene), 1600);
            } catch (Exception e) { Log.w("SyraniaArt", "Landschaft konnte nicht geladen werden", e); }
        }
        /**
         * Decodes at roughly 2200 px wide. Anything still wider than 2048 is rescaled to exactly
         * 2048 with the same aspect ratio; a 2500×800 bitmap becomes 2048×655. The larger source
         * is recycled after scaling.
         */
        Bitmap loadJourneyBitmap(String name) throws IOException {
            Bitmap source = loadBitmap(name, 2200), scaled;
            int maximum = 2048;
            if (source.getWidth() <= maximum) return source;
            scaled = Bitmap.createScaledBitmap(source, maximum,
                Math.round(source.getHeight() * maximum / (float) source.getWidth()), true);
            source.recycle(); return scaled;
        }
        /**
         * Height depends on the scene, and width follows the art's aspect ratio, or 3:1 before art
         * exists. left slides from 92 to 92 − (w − 932) as travel goes from 0 to 1, so the right
         * edge ends at 1024. Scene 1 starts a quarter of the way in. It returns the shared
         * journeyTarget, so a caller must use it before the next call.
         */
        RectF journeyRect() {
            float h = scene < 2 ? (scene == 1 ? 455 : 440) : 550;
            float w = h * (journeyArt == null ? 3f : (float) journeyArt.getWidth() / (float) journeyArt.getHeight());
            float y = scene < 2 ? 42 : 8;
            float travel = scene == 1 ? 0.25f + chase.progress * 0.75f : chase.progress;
            float left = 92 - travel * (w - 932);
            journeyTarget.set(left, y, left + w, y + h); return journeyTarget;
        }
        /**
         * Everything is clipped to the area right of the rail, with the sky underneath. The
         * scrolling (ride) branch draws the journey art or panorama; the static branch draws the
         * panning city. Both darken with nightFilter at night.
         */
        void world(boolean scrolling) {
            canvas.save(); canvas.clipRect(92, 0, 1024, 600); sceneSky(0, 600);
            if (scrolling) {
                ensureJourney(); chase.sample(elapsed());
                Bitmap art = journeyArt != null ? journeyArt : landscapes[scene];
                if (art != null) {
                    color(Color.WHITE); if (sceneNight()) p.setColorFilter(nightFilter);
                    if (journeyArt != null) canvas.drawBitmap(art, null, journeyRect(), p);
                    else {
                        // The panorama half is scaled to 600 px high and shifted by (w − 932) ×
                        // progress. For example, with w = 1800 at progress 0.5, it is drawn from x
                        // −342.
                        Rect source = panoramaSource(art, scene); float w = source.width() * 600f / source.height();
                        float shift = (w - 932) * chase.progress;
                        journeyTarget.set(92 - shift, 0, 92 - shift + w, 600);
                        canvas.drawBitmap(art, source, journeyTarget, p);
                    }
                    p.setColorFilter(null);
                }
            } else if (cityArt != null) {
                color(Color.WHITE); if (sceneNight()) p.setColorFilter(nightFilter);
                canvas.drawBitmap(cityArt, null, cityRect(scrolling), p); p.setColorFilter(null);
            }
            // Only the static view adds atmosphere and city lights here. drawTabletRide layers its
            // own atmosphere between ground and runners.
            if (!scrolling) {
                sceneAtmosphere(0, 600);
                if (sceneNight() && cityArt != null) {
                    RectF city = cityRect(false);
                    cityLights(city.left, city.top, city.width(), city.height());
                }
            }
            canvas.restore();
        }

        /**
         * Home page: greeting or preview phase, place, date, large temperature, a weather text
         * ("Klare Nacht" at night with code 0), rain chance, a start button, a clock, a status
         * line and three tappable forecast cards leading to page 3.
         */
        void drawTabletHome() {
            world(false); shade(92,0,740,600,0xec15343e,0x0015343e); shade(92,0,1024,105,0x4516323b,0x0016323b); label(preview >= 0 ? phases[preview] : "Hallo, neuer Tag!", 128, 43, 18, 0xffc5dcdd); text(place(),128,91,34,0xffffffff,true); label(clock(System.currentTimeMillis(),"EEE, d. MMM"),128,120,17,0xffd5e1df);
            boolean usable = weather.usable(); JSONObject current = usable ? weather.data.optJSONObject("current") : null;
            display(usable ? String.format(Locale.GERMAN,"%.0f°",current.optDouble("temperature_2m")) : "—°", 121,260,132,0xffffffff); label(usable ? framePhase() == 5 && sceneCode() == 0 ? "Klare Nacht" : description(sceneCode()) : "Wetter noch nicht verfügbar", 132,296,25,0xffffffff); rect(128,324,260,49,0x50112b35,16); label("Regen",146,355,16,0xffbfd3d5); text(usable && weather.rain() >= 0 ? weather.rain()+" %" : "—",305,355,20,0xffffffff,true);
            action("Reise starten",128,393,204,52,true, () -> { page=1; wake(); });
            rect(815,27,176,49,0xdaf5f4ec,18); center(clock(System.currentTimeMillis(),"HH:mm"),903,60,26,navy,true);
            label(weather.error.isEmpty() ? status() : usable ? "Gespeichert · Verbindung wird erneuert" : "Verbindung wird geprüft",128,580,13,0xffdce8e5);
            for (int i=0;i<3;i++) { float x=128+i*291; rect(x,477,275,74,0xebf5f4ec,19); forecastMini(i,x,477); hits.add(new Hit(x,477,275,74, () -> page=3)); }
        }
        /**
         * Skips daily entries dated before today in the configured zone, then adds offset.
         * yyyy-MM-dd strings sort like dates, so compareTo is enough. If the daily data cannot be
         * read, the bare offset is returned.
         */
        int forecastIndex(int offset) {
            try {
                JSONArray dates = weather.data.getJSONObject("daily").getJSONArray("time");
                String today = clock(System.currentTimeMillis(),"yyyy-MM-dd"); int i=0;
                while (i < dates.length() && clock(dates.getLong(i)*1000,"yyyy-MM-dd").compareTo(today) < 0) i++;
                return i + offset;
            } catch (Exception ignored) { return offset; }
        }
        /**
         * Throwing when the weather is unusable sends that case to the same fallback label as
         * missing arrays or an index past the end.
         */
        void forecastMini(int offset,float x,float y) {
            try { if (!weather.usable()) throw new Exception(); JSONObject daily=weather.data.getJSONObject("daily"); int d=forecastIndex(offset); label(clock(daily.getJSONArray("time").getLong(d)*1000,"EEE"),x+17,y+27,15,0xff536b70); text(String.format(Locale.GERMAN,"%.0f° / %.0f°",daily.getJSONArray("temperature_2m_max").getDouble(d),daily.getJSONArray("temperature_2m_min").getDouble(d)),x+17,y+56,22,navy,true); weatherIcon(daily.getJSONArray("weather_code").getInt(d),x+229,y+35,.32f); }
            catch (Exception ignored) { label("Vorhersage folgt",x+18,y+43,17,navy); }
        }
        float rideWidth() { return vehicle == 6 ? 190 : 260; }
        /**
         * Animals use the chase's horse position. Trains use trainLeft for the train's width at
         * journey scale.
         */
        float journeyX(long e) { chase.sample(e); return isAnimal() ? chase.horseX : chase.trainLeft(rideWidth() * TrainWheels.JOURNEY_SCALE); }
        // Boden und Pfadtextur laufen mit der Kamera; Gleise nur fuer Bahnen.
        void journeyGround(boolean horse) {
            // The grass band starts at y 448. The 660 px path tiles are offset by cameraDistance %
            // 660, so they scroll with the camera and repeat without a seam.
            color(0xff748450); canvas.drawRect(92, 448, 1024, 600, p);
            if (pathArt != null) for (float x = 92 - chase.cameraDistance % 660; x < 1024;
                    x += 660) {
                groundTarget.set(x, 411, x + 660, 631); color(Color.WHITE);
                canvas.drawBitmap(pathArt, null, groundTarget, p);
            }
            if (!horse) { if (journeyTrack == null) journeyTrack = new JourneyTrack();
                journeyTrack.draw(canvas, chase.cameraDistance, chase.bufferX, sceneNight()); }
        }
        /**
         * Draw order matters: world, atmosphere, night emission, ground, a second atmosphere pass
         * clipped to the ground strip (which the ground had covered), lamps, back surprises, the
         * arrival back layer, runners, the arrival front layer, foreground grass, precipitation,
         * then the finale and the controls on top.
         */
        void drawTabletRide() {
            world(true); long e = elapsed(); boolean horse = isAnimal();
            canvas.save(); canvas.clipRect(92, 0, 1024, 600);
            sceneAtmosphere(0, 600, true, false);
            // Nachts die Lichtmaske der Landschaft ueberlagern.
            if (sceneNight() && journeyEmission != null) { color(Color.WHITE);
                canvas.drawBitmap(journeyEmission, null, journeyRect(), p); }
            journeyGround(horse);
            canvas.save(); canvas.clipRect(92, 411, 1024, 600);
            sceneAtmosphere(0, 600, true, false); canvas.restore();
            if (sceneNight() && scene == 5) pastureLights(e);
            drawSurprise(e, true);
            float buffer = horse ? chase.finishX : chase.bufferX;
            // Arrival art eases in through Surprises.smooth over a 2400 ms span that starts at 111
            // 660 ms for the chase pair and at 111 850 ms for other rides.
            float arrival = Surprises.smooth((e - (vehicle == 7 ? 111660 : 111850)) / 2400f);
            arrivalArt.drawBack(canvas, buffer, horse, sceneNight(), arrival);
            if (vehicle == 7) drawChase(e);
            else if (horse) {
                ensureRide();
                chaseGround(chase.horseX, 477, 55, 0, chase.horseSpeed, e, 17);
                chaseGround(chase.secondHorseX, 485, 65, 0, chase.secondHorseSpeed, e, 79);
                drawHorse(chase.horseX, 477, false, e);
                drawHorse(chase.secondHorseX, 485, true, e);
            } else { float x = journeyX(e);
                canvas.save(); canvas.translate(x, 22.06f); canvas.scale(TrainWheels.JOURNEY_SCALE, TrainWheels.JOURNEY_SCALE);
                if (sceneNight()) p.setColorFilter(nightFilter);
                drawRide(0, e); p.setColorFilter(null); canvas.restore(); }
            arrivalArt.drawFront(canvas, buffer, horse, sceneNight(), arrival);
            drawMeadowForeground(e); sceneAtmosphere(0, 600, false, true); canvas.restore(); drawFinale(e);
            // The heading depends on state: done, chase pair, horses, vehicle 6, or another train.
            // The scene name is shown below it.
            glow(128,26,540,0x99183540); text(e >= Core.DURATION ? "Geschafft!" : vehicle == 7 ? "Los geht’s, Shaun!" : horse ? "Komm, wir reiten!" : vehicle == 6 ? "Hallo, kleine Bahn!" : "Komm, wir fahren!",128,63,30,0xffffffff,true); label(scenes[scene],130,99,18,0xffe4edeb);
            rideChoiceButton();
            action("Wohin?",302,137,124,54,false,() -> { sheet=2; settingsOpen=true; wake(); });
            // Remaining seconds are rounded up, so 1 ms left still shows 0:01. The teal arc starts
            // at the top (−90°) and sweeps e × 360 / DURATION degrees; the round cap is reset to
            // BUTT afterwards so later lines keep square ends.
            circle(914,101,75,0xf0f7faf4); int remaining=(int)((Core.DURATION-e+999)/1000); color(0xffd7e3dc); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); canvas.drawCircle(914,101,60,p); color(teal); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(6); p.setStrokeCap(Paint.Cap.ROUND); canvas.drawArc(new RectF(854,41,974,161),-90,e*360f/Core.DURATION,false,p); p.setStrokeCap(Paint.Cap.BUTT); p.setStyle(Paint.Style.FILL); center(String.format(Locale.GERMAN,"%d:%02d",remaining/60,remaining%60),914,114,38,navy,true);
            // The label follows the state. After the end, "Nochmal" calls timer("start"), which
            // resets a finished round before starting again.
            kidAction(e >= Core.DURATION ? "Nochmal" : running ? "Pause" : e > 0 ? "Weiter" : "Los!", running ? 1 : 0,275,525,174,52,true,() -> timer(running ? "pause" : "start"));
            // Four stars, each filled and enlarged once another 30 000 ms has elapsed.
            for (int i=0;i<4;i++) { boolean done=e>=(i+1)*30000; star(484+i*72,551,done?20:16,done?amber:0xeef7faf4); }
            kidAction("Neu",2,817,525,146,52,false,() -> timer("reset"));
            rect(128,533,118,42,0xc216323b,16); center(weather.usable() ? String.format(Locale.GERMAN,"%.0f° · %s",weather.data.optJSONObject("current").optDouble("temperature_2m"),clock(System.currentTimeMillis(),"HH:mm")) : clock(System.currentTimeMillis(),"HH:mm"),187,560,16,0xffffffff,false);
        }
        /**
         * Returns -1 before the end. If the end was reached without tick stamping
         * completionStarted, the first drawn finale frame stamps it, so the animation starts at 0.
         */
        long finaleTime(long elapsed) {
            if (elapsed < Core.DURATION) return -1;
            if (completionStarted < 0) completionStarted = SystemClock.elapsedRealtime();
            return finaleOverride >= 0 ? finaleOverride
                : Math.max(0, SystemClock.elapsedRealtime() - completionStarted);
        }
        /**
         * Returns early if this finale is already loaded or has already failed, so a broken asset
         * is not retried every frame. The atlas is split into a 2×2 grid (frame i at column i % 2,
         * row i / 2). Each frame's foot point comes from the opaque box of its bottom eighth, and
         * finaleHeight is the tallest body, used later for scaling.
         */
        void ensureFinale() {
            if (roundFinale < 0) newFinaleRound();
            if (loadedFinale == roundFinale && (finaleArt != null || finaleLoadFailed)) return;
            if (finaleArt != null) { finaleArt.recycle(); finaleArt = null; }
            finaleLoadFailed = false;
            loadedFinale = roundFinale;
            try {
                finaleArt = loadBitmap(finaleFiles[roundFinale], 1100);
                int w = finaleArt.getWidth() / 2, h = finaleArt.getHeight() / 2;
                finaleHeight = 0;
                for (int i = 0; i < 4; i++) {
                    Rect frame = new Rect((i % 2) * w, (i / 2) * h, (i % 2 + 1) * w, (i / 2 + 1) * h);
                    finaleFrames[i] = frame; Rect body = opaqueBounds(finaleArt, frame);
                    Rect feet = opaqueBounds(finaleArt, new Rect(frame.left, frame.top + h * 7 / 8, frame.right, frame.bottom));
                    finaleFootX[i] = feet.exactCenterX() - frame.left;
                    finaleFootY[i] = feet.bottom - frame.top;
                    finaleHeight = Math.max(finaleHeight, body.height());
                }
                finaleBounds = finaleFrames[0];
            } catch (Exception e) { finaleLoadFailed = true; Log.w("SyraniaArt", "Finale nicht geladen", e); }
        }
        /**
         * Holds the first pose for 900 ms, then steps every 200 ms through the 16-entry loop (3.2
         * s). At 1500 ms, (1500 − 900) / 200 = 3, which selects pose finalePoses[3] = 2.
         */
        int finalePose(long elapsed) {
            return finalePoses[(int)(Math.max(0, elapsed - 900) / 200 % finalePoses.length)];
        }
        /**
         * The figure slides in from x 1160 to 650 over 2200 ms with a cubic ease-out; halfway
         * (falling 0.5) gives 1 − 0.125 = 0.875 and x ≈ 713.8. It then sways gently and makes one
         * 700 ms hop 4200 ms into every 7200 ms cycle. Finale 1 hops and tilts less than the
         * others.
         */
        void drawFinale(long e) {
            long finale = finaleTime(e); if (finale < 0) return; ensureFinale(); if (finaleArt == null) return;
            float falling = Math.min(1, finale / 2200f), x = 1160 - 510 * (1 - (1 - falling) * (1 - falling) * (1 - falling));
            long bounce = Math.max(0, finale - 2200);
            long bouncePhase = bounce % 7200;
            float jump = bouncePhase > 4200 && bouncePhase < 4900 ? (float) Math.sin((bouncePhase - 4200) * Math.PI / 700) : 0;
            float lift = Math.abs((float) Math.sin(falling * Math.PI * 2)) * 32 * (1 - falling)
                + jump * (roundFinale == 1 ? 7 : 18);
            float y = 509 - lift,
                    tilt = (float) Math.sin(falling * Math.PI * 4) * 5 * (1 - falling) + (float) Math.sin(bounce / 700.0) * (roundFinale == 1 ? .6f : 1.3f),
                    heightScale = 1 + (float) Math.sin(bounce / 900.0) * 0.005f;
            // Sichtbare Koerperhoehe je Finalfigur in Pixeln.
            float finaleScale = (roundFinale == 1 ? 290 : roundFinale == 2 ? 340 : 382) / finaleHeight;
            int pose = finalePose(finale);
            Rect frame = finaleFrames[pose];
            // The target rectangle is placed relative to the pose's foot point, so translate(x, y)
            // puts the feet at (x, 509 − lift) whatever the frame size.
            finaleTarget.set(-finaleFootX[pose] * finaleScale, -finaleFootY[pose] * finaleScale,
                (frame.width() - finaleFootX[pose]) * finaleScale,
                (frame.height() - finaleFootY[pose]) * finaleScale);
            // Clipped below y 518 so the shadow and figure stay above the control row.
            canvas.save(); canvas.clipRect(92, 0, 1024, 518);
            color(sceneNight() ? 0x5508111b : 0x40304429); canvas.drawOval(new RectF(x - 60 + lift / 3f, 501, x + 60 - lift / 3f, 515), p);
            // Between 1500 and 3600 ms, nine stars burst outward from radius 105 to 225 while
            // fading out.
            if (finale < 3600 && finale > 1500) { float t=(finale-1500)/2100f; for (int i=0;i<9;i++) { double a=Math.PI*2*i/9; float r=105+120*t, alpha=1-t; star(x+(float)Math.cos(a)*r,325+(float)Math.sin(a)*r,5+3*alpha,Color.argb((int)(210*alpha),237,185,91)); } }
            canvas.save(); canvas.translate(x, y); canvas.rotate(tilt); canvas.scale(1, heightScale);
            color(Color.WHITE); if (sceneNight()) p.setColorFilter(finaleNightFilter);
            canvas.drawBitmap(finaleArt, frame, finaleTarget, p); p.setColorFilter(null);
            canvas.restore(); canvas.restore();
        }
        /**
         * The guest boxes are given in a 1536×1024 reference grid and scaled to the decoded size
         * before trimming, so they still fit if the asset is downsampled.
         */
        void ensureGuests() {
            if (guestsArt != null) return;
            try {
                guestsArt = loadBitmap("sky-guests.png", 800);
                float scaleX = guestsArt.getWidth() / 1536f, scaleY = guestsArt.getHeight() / 1024f;
                int[][] boxes = {{0,0,700,570},{700,0,1536,480},{0,570,875,1024},{880,510,1536,1024}};
                for (int i=0;i<4;i++) guestBounds[i] = opaqueBounds(guestsArt, new Rect((int)(boxes[i][0]*scaleX), (int)(boxes[i][1]*scaleY), (int)(boxes[i][2]*scaleX), (int)(boxes[i][3]*scaleY)));
            } catch (Exception e) { Log.w("SyraniaArt", "Himmelgaeste nicht geladen", e); }
        }
        /**
         * Fits the sprite to width w first and, if that makes it taller than h, shrinks it to
         * height h, keeping the aspect ratio either way.
         */
        void guestSprite(int index,float cx,float cy,float w,float h) {
            ensureGuests(); if (guestsArt == null) return; Rect box = guestBounds[index];
            float drawW = w, drawH = box.height() * drawW / box.width();
            if (drawH > h) { drawH = h; drawW = box.width() * drawH / box.height(); }
            color(Color.WHITE); canvas.drawBitmap(guestsArt, box, new RectF(cx-drawW/2,cy-drawH/2,cx+drawW/2,cy+drawH/2), p);
        }
        /**
         * Loads the meadow guest sheet on first use and trims four boxes laid out on a 1280
         * reference grid, all scaled by the width factor. walkSquash narrows the sprite
         * horizontally for a flapping or walking look.
         */
        void extraGuest(int index,float cx,float cy,float w,float h,float angle,float walkSquash) {
            if (extraGuests == null) try { extraGuests = loadBitmap("meadow-night-guests.png", 768);
                float sx=extraGuests.getWidth()/1280f;
                int[][] boxes={{0,0,640,640},{640,0,1280,640},{0,640,780,1280},{780,640,1280,1280}};
                for(int i=0;i<4;i++) extraBounds[i]=opaqueBounds(extraGuests,new Rect((int)(boxes[i][0]*sx),(int)(boxes[i][1]*sx),(int)(boxes[i][2]*sx),(int)(boxes[i][3]*sx)));
            } catch(Exception ignored){ return; }
            if (extraGuests == null) return; Rect box=extraBounds[index]; float drawW=w, drawH=box.height()*drawW/box.width(); if(drawH>h){drawH=h; drawW=box.width()*h/box.height();}
            canvas.save(); canvas.translate(cx,cy); canvas.rotate(angle); canvas.scale(walkSquash,1);
            color(Color.WHITE); if(sceneNight()) p.setColorFilter(nightFilter); canvas.drawBitmap(extraGuests,box,new RectF(-drawW/2,-drawH/2,drawW/2,drawH/2),p); p.setColorFilter(null); canvas.restore();
        }
        void tiltedGuest(int index,float cx,float cy,float w,float h,float angle) {
            canvas.save(); canvas.rotate(angle, cx, cy); guestSprite(index, cx, cy, w, h);
            canvas.restore();
        }
        // Vier Gaeste liegen als 2x2-Atlas vor.
        void oddGuest(int index, float cx, float cy, float maxW, float maxH, float angle) {
            // Loaded and trimmed on first use. If loading fails, the method returns without
            // drawing.
            if (oddArt == null) try {
                oddArt = loadBitmap("odd-guests-atlas.png", 760);
                int w = oddArt.getWidth() / 2, h = oddArt.getHeight() / 2;
                for (int i=0;i<4;i++) oddBounds[i] = opaqueBounds(oddArt, new Rect((i%2)*w,(i/2)*h,(i%2+1)*w,(i/2+1)*h));
            } catch (Exception ignored) { return; }
            // Uses the smaller of the two ratios, so the sprite fits inside maxW × maxH with its
            // aspect ratio kept.
            Rect box = oddBounds[index]; float scale=Math.min(maxW/box.width(), maxH/box.height());
            float drawW=box.width()*scale, drawH=box.height()*scale;
            oddTarget.set(cx-drawW/2, cy-drawH/2, cx+drawW/2, cy+drawH/2);
            canvas.save(); canvas.rotate(angle,cx,cy); color(Color.WHITE);
            canvas.drawBitmap(oddArt, box, oddTarget, p); canvas.restore();
        }
        // Seltene Gaeste ab Nummer 12, jeder mit eigener Bewegung.
        void oddVisit(int choice, float cx, float progress, float seconds) {
            // bob and tilt give every odd guest the same gentle float. The cow also settles up to
            // 9 px lower over the first 30 % of its visit.
            float bob=224+(float)Math.sin(seconds*1.35)*7, tilt=(float)Math.sin(seconds*1.1)*6;
            if (choice == Surprises.COW) oddGuest(0, cx, bob+Surprises.smooth(progress/.30f)*9,
                185, 157, tilt);
            else if (choice == Surprises.BATHTUB) { float y=242+(float)Math.sin(seconds*2.1)*9;
                oddGuest(1, cx, y, 216, 143, tilt*.65f);
                for (int i=0;i<9;i++){ float age=(seconds*26+i*13)%99;
                    circle(cx-34+(i*23)%76-(float)Math.sin(i+seconds)*7,
                        y-27-age, 3+i%4, Color.argb((int) ((1-age/99)*155),
                        214,245,255)); } }
            else if (choice == Surprises.DUCK_ALIEN) { float jump=42+(float)Math.sin(seconds*3)*4,
                    x=cx+(float)Math.sin(seconds*.85)*32,
                    y=237+(float)Math.sin(seconds*1.7)*12;
                for(int i=0;i<3;i++){float w=jump+i*15;
                    color(0x4879eae2);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(2);
                    canvas.drawOval(new RectF(x-w,y+44-i*4,x+w,y+59+i*4),p);
                    p.setStyle(Paint.Style.FILL);}
                oddGuest(2, x, y, 212, 141, tilt);
            } else { float run=Surprises.smooth((progress-.55f)/.37f),
                    x=cx+160*run, y=247-220*run+(float)Math.sin(seconds*4)*5,
                    flame=17+(float)Math.sin(seconds*17)*6;
                glow(x-42,39+y,23,0x65ffb451);
                line(x-32,29+y,x-43-flame*.6f,43+y+flame,0xfff6b246,8);
                line(x-32,29+y,x-40-flame*.3f,41+y+flame*.6f,0xffffeed0,4);
                oddGuest(3, x, y, 183, 151, tilt-run*14);
            }
        }
        /**
         * The guest comes from surpriseOverride or surprises.choice, and t from
         * Surprises.progress; nothing is drawn when either is negative. life fades the guest in
         * and out over the first and last twelfth of t. The front pass also draws a five-star
         * sparkle during the first second of each interval. The other branches animate their
         * guests from seconds and t: birds fan out, the kite sways, fireflies hover by scene
         * height, a meteor shoots, the bee visits the flower at x 790, the owl circles, the rocket
         * climbs and three butterflies flutter.
         */
        void drawSurprise(long elapsed,boolean front) {
            if (surpriseOverride == -2) return;
            int choice = surpriseOverride >= 0 ? surpriseOverride
                : surprises.choice(sceneNight(), elapsed);
            float t = Surprises.progress(elapsed); if (choice < 0 || t < 0) return;
            if (front) { long cycle=elapsed%Surprises.INTERVAL; if(cycle<1000){float age=cycle/1000f;
                for(int i=0;i<5;i++){double a=i*Math.PI*2/5;
                    float d=25+55*age;star((float)Math.cos(a)*d+600,237+(float)Math.sin(a)*d,4+3*(1-age),
                        Color.argb((int)((1-age)*210),255,219,124));}}}
            // Gaeste 1, 2 und 7 gehoeren in die vordere Ebene, alle anderen in die hintere.
            if ((choice == Surprises.PLANE || choice == Surprises.BIRDS || choice == Surprises.METEOR) != front) return;
            float x = Surprises.visitX(t); long age=elapsed%Surprises.INTERVAL; float seconds=age/1000f;
            float life = Math.min(1, Math.min(t * 12, (1 - t) * 12));
            canvas.save();
            // Front guests (plane, birds, meteor fly near the top) stay above y 518 and back guests
            // above the ground line at y 448.
            canvas.clipRect(92, 0, 1024, front ? 518 : 448);
            if (front) {
                // Bedienelemente der Reiseansicht aussparen.
                canvas.clipRect(126, 135, 428, 194, Region.Op.DIFFERENCE);
                canvas.clipRect(834, 20, 996, 182, Region.Op.DIFFERENCE);
            }
            // Every guest constant from COW upward is handled by oddVisit, which expects the four
            // odd guests to have the highest constant values.
            if(choice>=Surprises.COW){oddVisit(choice,x,t,seconds);canvas.restore();return;}
            // The balloon rises up to 19 px over the first 35 % of its visit and shows a
            // flickering burner glow between 25 % and 72 %.
            if (choice == Surprises.BALLOON) { float bounce=Surprises.smooth(Math.min(t/.35f,1))*19;
                float y=244-bounce+(float)Math.sin(seconds*1.2)*6, swing=(float)Math.sin(seconds)*4;
                tiltedGuest(0,x,y,131,156,swing);
                if(t>.25f&&t<.72f) glow(x,y+47,12,Color.argb((int)((.5+.5*Math.sin(seconds*5))*75),255,164,46));
            } else if (choice == Surprises.PLANE) { x = t * 960 + 120; float bob = (float) Math.sin(t * Math.PI) * 4;
                float swing = (float) Math.sin(t * Math.PI * 2) * 1.4f;
                tiltedGuest(1,x,36-bob,228,48,swing);
            } else if (choice == Surprises.UFO) { float y=222+(float)Math.sin(seconds*1.8)*9;
                if(t>.24f&&t<.74f){float lead=x+(float)Math.sin(seconds*.8)*95;
                    meadowBlade.rewind();meadowBlade.moveTo(x-10,17+y);
                    meadowBlade.lineTo(lead-90,420);meadowBlade.lineTo(lead+90,420);
                    meadowBlade.lineTo(x+10,17+y);meadowBlade.close();color(Color.WHITE);
                    p.setShader(new LinearGradient(x,17+y,lead,420,0x3879eae2,0x0079eae2, Shader.TileMode.CLAMP));
                    canvas.drawPath(meadowBlade,p);p.setShader(null);
                }glow(x,11+y,30,0x2579eae2);
                tiltedGuest(2,x,y,282,107,(float)Math.sin(seconds*.7)*5);
            } else if (choice == Surprises.SANDMAN) { float y=232+(float)Math.sin(seconds)*8;
                tiltedGuest(3,x,y, 218, 135,(float)Math.sin(seconds*.8)*5);
                for(int i=0;i<18;i++){float fall=(seconds*23+i*11)%104;
                    star(x-20+(float)Math.sin(i*2.7)*50+fall*.3f,23+y+fall,2+i%3,
                        Color.argb((int)((1-fall/104)*life*185),255,219,127));}
            } else if (choice == Surprises.BIRDS) { for (int i=0;i<11;i++) { float arch=(float)Math.sin(t*Math.PI), bx=x+(float)Math.cos(seconds*.8+i*.57)*50*arch+(i-5)*9*(1-arch), by=45+(float)Math.sin(seconds*.8+i*.57)*18*arch+Math.abs(i-5)*2, sway=(float)Math.sin(seconds*8+i)*4; meadowBlade.rewind(); meadowBlade.moveTo(bx-10,by-sway); meadowBlade.quadTo(bx-5,by-5,bx,by); meadowBlade.quadTo(bx+5,by-5,bx+10,by-sway); color(0xe82b3f4b); p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(2.5f); canvas.drawPath(meadowBlade,p); p.setStyle(Paint.Style.FILL); }
            } else if (choice == Surprises.KITE) { float sway = (float) Math.sin(seconds*1.2)*25, y=227+(float)Math.sin(seconds*2.4)*15; canvas.save(); canvas.translate(x+sway,y); canvas.scale(2.4f,2.4f); canvas.translate(-(x+sway),-y); canvas.rotate((float)Math.sin(seconds*1.2)*22,x+sway,y); meadowBlade.rewind(); meadowBlade.moveTo(x+sway,y-17); meadowBlade.lineTo(x+sway+13,y); meadowBlade.lineTo(x+sway,y+22); meadowBlade.lineTo(x+sway-13,y); meadowBlade.close(); color(0xffdf855e); canvas.drawPath(meadowBlade,p); line(x+sway,y-17,x+sway,y+22,0xfff7d478,1); line(x+sway-13,y,x+sway+13,y,0xfff7d478,1); for(int i=1;i<=12;i++){line(x+sway+(float)Math.sin(i*.5+seconds*3)*i,y+22+i*2,x+sway+(float)Math.sin(seconds*3+(i+1)*.5)*(i+1),y+24+i*2,0xcfe9dfb2,1);} canvas.restore();
            } else if (choice == Surprises.FIREFLIES) { float base=scene>=4?426:scene==3?455:440; for(int i=0;i<28;i++){float arch=(float)Math.sin(t*Math.PI),bx=130+(i*71)%850,by=base+(i*37)%65,wx=bx*(1-.5f*arch)+(610+(float)Math.cos(i+seconds)*90)*arch*.5f,wy=by+(float)Math.sin(i+seconds)*14,flicker=(float)(.4+.6*Math.pow(Math.sin(i+seconds),2));glow(wx,wy,12,Color.argb((int)(75*flicker*life),212,246,131));circle(wx,wy,2.4f,Color.argb((int)(230*flicker*life),240,255,176));}
            } else if (choice == Surprises.METEOR) { float shooting=(float)Core.eventProgress(age,6000,0,2200); if(shooting>=0){float sx=170+760*shooting,sy=20+45*shooting;int a=(int)(250*Math.sin(shooting*Math.PI));color(0xffffffff);p.setShader(new LinearGradient(sx-155,sy-14,sx,sy,0x00badcf5,Color.argb(a,235,247,255),Shader.TileMode.CLAMP));p.setStrokeWidth(4);canvas.drawLine(sx-155,sy-14,sx,sy,p);p.setShader(null);glow(sx,sy,12,Color.argb(a,225,244,255));star(sx,sy,5,Color.argb(a,255,254,231));}
            } else if (choice == Surprises.BEE) { float hz = scene >= 4 ? 450 : 455; line(790,hz+28,790,hz,0xff57854b,2); for(int i=0;i<5;i++){double a=i*Math.PI*2/5;circle(790+(float)Math.cos(a)*5,hz+(float)Math.sin(a)*5,5,0xffebc263);} circle(790,hz,3,0xff885d32); float ride=Surprises.smooth((t-.15f)/.18f)*(1-Surprises.smooth((t-.62f)/.15f)); extraGuest(0,x+(790-x)*ride,(350+(float)Math.sin(seconds*2)*24)*(1-ride)+(hz-17)*ride,96,86,(float)Math.sin(seconds*4)*4,1);
            } else if (choice == Surprises.OWL) { extraGuest(2,x+(float)Math.cos(seconds*1.2)*35,229+(float)Math.sin(seconds*1.2)*14,188,116,(float)Math.sin(seconds)*10,.72f+(float)Math.abs(Math.sin(seconds*3))*.28f);
            } else if (choice == Surprises.ROCKET) { float fall=Surprises.smooth((t-.35f)/.65f), fx=625+(float)Math.sin(seconds*9)*(t<.35f?1.5f:0), fy=247-260*fall; if(t>.18f){ float f=9+(float)Math.sin(seconds*20)*3; glow(fx,27+fy,13,0x65ffb652); meadowBlade.rewind(); meadowBlade.moveTo(fx-4,21+fy); meadowBlade.lineTo(fx,25+fy+f); meadowBlade.lineTo(fx+4,21+fy); meadowBlade.close(); color(0xffffc75f); canvas.drawPath(meadowBlade,p);}extraGuest(3,fx,fy,57,98,-fall*12,1);
            } else if (choice == Surprises.BUTTERFLIES) for (int i=0;i<3;i++) { float phase=seconds*1.7f+i*2.1f, sway=(float)Math.sin(phase); extraGuest(1, x+80+sway*47, 335+i*25+(float)Math.sin(phase*2)*22, 69+i*12, 87, sway*24, .3f+(float)Math.abs(Math.sin(seconds*8+i))*.7f); }
            canvas.restore();
        }
        // Laternen auf dem Koppel-Panorama bei Nacht.
        void pastureLights(long elapsed) {
            // Draws in the panorama's 1536×512 source space, translated and scaled exactly like
            // the scrolling art, so the lamps stay fixed to the landscape. Without a landscape
            // bitmap it draws nothing.
            Bitmap art = landscapes[scene]; if(art==null) return;
            float panoramaWidth=panoramaSource(art,scene).width()*600f/ panoramaSource(art,scene).height(),
                sx=92-(panoramaWidth-932)*chase.progress;
            canvas.save(); canvas.translate(sx,0); canvas.scale(panoramaWidth/1536f,600f/512f);
            if (scene == 4) for (float x: new float[]{583,687,786,893}) { glow(x,276,19,0x45ffc66d); circle(x,276,2,0xffffe7bb); glow(x,309,26,0x18ffc66d); }
            else for (float x: new float[]{350,700,1050,1400}) {
                line(x,325,x,288,0xff50666a,2); line(x-5,288,x+5,288,0xff50666a,2); glow(x,291,23,0x38ffe4a2); circle(x,291,2,0xffffedc7); glow(x,324,30,0x16ffdf91);
            }
            canvas.restore();
        }
        /**
         * A ten-point outline alternating between radius r and 0.45 r, starting at the top, which
         * makes a five-pointed star.
         */
        void star(float cx,float cy,float r,int color) { Path path=new Path(); for(int i=0;i<10;i++){double a=-Math.PI/2+i*Math.PI/5;float d=i%2==0?r:r*.45f;float x=cx+(float)Math.cos(a)*d,y=cy+(float)Math.sin(a)*d;if(i==0)path.moveTo(x,y);else path.lineTo(x,y);}path.close();color(color);canvas.drawPath(path,p);}
        /**
         * Ninety grass blades scroll 1.2 times faster than the camera for parallax. ((a % 1100) +
         * 1100) % 1100 keeps x non-negative when the shift exceeds the offset. Scene 3 has no
         * grass.
         */
        void drawMeadowForeground(long elapsed) { if(scene==3)return; float shift=chase.cameraDistance*1.2f; for(int i=0;i<90;i++){float x=92+((i*97-shift)%1100+1100)%1100,y=588+(i*31)%36,h=10+i%14;int c=sceneNight()?0x90263e37:i%2==0?0x90547744:0x907e9958;meadowBlade.rewind();meadowBlade.moveTo(x-2,y);meadowBlade.quadTo(x-3,y-h*.6f,x+(i%2==0?-8:8),y-h);meadowBlade.quadTo(x+4,y-h*.35f,x+2,y);meadowBlade.close();color(c);canvas.drawPath(meadowBlade,p);} }
        /**
         * The hour hand uses the 12-hour value plus minutes / 60, so at 3:30 it points 3.5 × 30° =
         * 105° from twelve. Both hands are read in the configured time zone. The four buttons
         * preview phases 1, 2, 4 and 5, and "Jetzt" clears the preview.
         */
        void drawTabletDay() {
            world(false); shade(92,0,820,600,0xb2173949,0x00173949); text(preview >= 0 ? phases[framePhase()] : "Dein Tag",132,65,34,0xffffffff,true); label(clock(System.currentTimeMillis(),"EEEE, d. MMMM"),134,99,20,0xffffffff); circle(350,298,167,0x35112730); circle(350,298,157,0xf7f7faf4);
            for(int i=0;i<12;i++){double a=Math.PI*i/6;center(""+(i==0?12:i),350+(float)Math.sin(a)*128,298-(float)Math.cos(a)*128+8,23,navy,true);} Calendar calendar=Calendar.getInstance(TimeZone.getTimeZone(zone));float minutes=calendar.get(Calendar.MINUTE),hours=calendar.get(Calendar.HOUR)+minutes/60;double ma=minutes*Math.PI/30,ha=hours*Math.PI/6;p.setStrokeCap(Paint.Cap.ROUND);line(350,298,350+(float)Math.sin(ha)*71,298-(float)Math.cos(ha)*71,navy,9);line(350,298,350+(float)Math.sin(ma)*103,298-(float)Math.cos(ma)*103,0xffd97559,5);p.setStrokeCap(Paint.Cap.BUTT);circle(350,298,8,navy);
            center(clock(System.currentTimeMillis(),"HH:mm"),350,373,27,navy,true);
            if(dark) moon(774,130,31,navy); int[] ids={1,2,4,5}; String[] labels={"Morgen","Mittag","Abend","Nacht"};
            for(int i=0;i<4;i++){final int selected=ids[i];float x=132+i*164;rect(x,511,150,61,framePhase()==selected?amber:0xeef7faf4,25);center(labels[i],x+75,550,21,navy,true);hits.add(new Hit(x,511,150,61,() -> { preview=selected; wake(); }));}
            action("Jetzt",810,511,164,61,preview<0,() -> { preview=-1; wake(); });
        }
        /**
         * Three day cards from forecastIndex(0..2). Any missing field sends a card to its "Noch
         * keine Daten" fallback without affecting the other cards.
         */
        void drawTabletForecast() {
            canvas.drawColor(paper); label("WETTERAUSBLICK",132,44,13,teal); text("Die nächsten Tage",130,94,38,navy,true); label("Für "+place(),132,126,19,0xff5c7379);
            for(int i=0;i<3;i++){float x=130+i*290;rect(x,171,271,345,i==0?0xffd7ebdf:0xffffffff,25);try{if(!weather.usable())throw new Exception();JSONObject daily=weather.data.getJSONObject("daily");int d=forecastIndex(i);text(clock(daily.getJSONArray("time").getLong(d)*1000,"EEEE"),x+23,212,23,navy,true);label(clock(daily.getJSONArray("time").getLong(d)*1000,"d. MMMM"),x+23,241,16,0xff5c7379);weatherIcon(daily.getJSONArray("weather_code").getInt(d),x+135,309,.65f);text(String.format(Locale.GERMAN,"%.0f°",daily.getJSONArray("temperature_2m_max").getDouble(d)),x+25,423,64,navy,true);label(String.format(Locale.GERMAN,"Tief %.0f°",daily.getJSONArray("temperature_2m_min").getDouble(d)),x+154,420,21,0xff526c73);label("Regen  "+daily.getJSONArray("precipitation_probability_max").getInt(d)+" %",x+25,478,20,teal);}catch(Exception ignored){label("Noch keine Daten",x+25,320,21,navy);}}
            label(status(),132,568,15,0xff526c73);
        }
        // Gespeicherter Verlauf: 48-Stunden-Kurve und sieben Tagesspannen.
        void drawTabletHistory(){canvas.drawColor(paper);label("WETTERTAGEBUCH",132,43,13,teal);text("So war es draußen",130,91,38,navy,true);label("48 Stunden · gespeicherte Ortswetterwerte",132,127,17,0xff5b7379);rect(130,161,850,230,0xffffffff,27);long now=System.currentTimeMillis()/1000;double min=100,max=-100;int count=0;for(int i=0;i<weather.history.length();i++){JSONObject item=weather.history.optJSONObject(i);if(item==null||item.optLong("time")<now-172800)continue;min=Math.min(min,item.optDouble("temperature"));max=Math.max(max,item.optDouble("temperature"));count++;}if(count<2)label("Dein Wettertagebuch füllt sich stündlich.",164,278,23,navy);else{double lo=min-2,hi=max+2;float last=0,lastY=0;long prev=0;for(int i=0;i<weather.history.length();i++){JSONObject item=weather.history.optJSONObject(i);if(item==null||item.optLong("time")<now-172800)continue;float x=184+(item.optLong("time")-now+172800)*754f/172800f;float y=349-(float)((item.optDouble("temperature")-lo)/(hi-lo))*146;if(prev>0&&item.optLong("time")-prev<=7200)line(last,lastY,x,y,teal,3);circle(x,y,4,teal);last=x;lastY=y;prev=item.optLong("time");}label(String.format(Locale.GERMAN,"%.0f°",hi),148,204,15,navy);label(String.format(Locale.GERMAN,"%.0f°",lo),148,349,15,navy);}for(int day=6;day>=0;day--){float x=130+(6-day)*122;double low=100,high=-100;String ds=clock(System.currentTimeMillis()-day*86400000L,"yyyy-MM-dd");for(int i=0;i<weather.history.length();i++){JSONObject item=weather.history.optJSONObject(i);if(item!=null&&clock(item.optLong("time")*1000,"yyyy-MM-dd").equals(ds)){low=Math.min(low,item.optDouble("temperature"));high=Math.max(high,item.optDouble("temperature"));}}rect(x,414,113,117,0xffe1eae1,19);center(clock(System.currentTimeMillis()-day*86400000L,"EEE"),x+56,453,17,navy,true);center(high<low?"—":String.format(Locale.GERMAN,"%.0f / %.0f°",low,high),x+56,498,19,teal,true);}}

        /**
         * Icon by type: 0 play triangle, 1 pause bars, 2 circular arrow, anything else a back
         * chevron. The label is centred in the space right of the icon. The hit gives haptic
         * feedback before running the action.
         */
        void kidAction(String s,int type,float x,float y,float w,float h,boolean gold,Runnable run){rect(x,y,w,h,gold?amber:0xedf5f4ec,18);float sx=x+26,cy=y+h/2;if(type==0){Path path=new Path();path.moveTo(sx-6,cy-10);path.lineTo(sx+10,cy);path.lineTo(sx-6,cy+10);path.close();color(navy);canvas.drawPath(path,p);}else if(type==1){rect(sx-7,cy-10,5,20,navy,1);rect(sx+3,cy-10,5,20,navy,1);}else if(type==2){color(navy);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(3);canvas.drawArc(new RectF(sx-9,cy-9,sx+9,cy+9),-35,290,false,p);p.setStyle(Paint.Style.FILL);line(sx-10,cy-8,sx-12,cy+1,navy,3);line(sx-12,cy+1,sx-3,cy-1,navy,3);}else{line(sx-5,cy,sx+7,cy+9,navy,3);line(sx+7,cy-9,sx-5,cy,navy,3);}center(s,x+(w+28)/2,cy+7,22,navy,true);hits.add(new Hit(x,y,w,h, () -> { performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY); run.run(); }));}
        /**
         * Thumbnails are decoded once at about 480 px wide and cached. Animal files are sprite
         * sheets, so only their top-left cell (a quarter of the width, half the height) is trimmed
         * and shown. Errors simply leave the box empty.
         */
        void vehicleThumb(int n,RectF box){try{if(thumbs[n]==null){thumbs[n]=loadBitmap(rideFiles[n],480);Rect bounds=new Rect(0,0,thumbs[n].getWidth(),thumbs[n].getHeight());if(n>=3&&n<=5||n==7){bounds.right/=4;bounds.bottom/=2;}thumbBounds[n]=opaqueBounds(thumbs[n],bounds);}Rect source=thumbBounds[n];float scale=Math.min(box.width()/source.width(),box.height()/source.height());float w=source.width()*scale,h=source.height()*scale;color(Color.WHITE);canvas.drawBitmap(thumbs[n],source,new RectF(box.centerX()-w/2,box.centerY()-h/2,box.centerX()+w/2,box.centerY()+h/2),p);}catch(Exception ignored){}}
        void rideChoiceButton() { rect(128,137,160,54,0xeff5f4ec,18); vehicleThumb(vehicle,new RectF(138,144,189,182)); text("Wählen",199,172,20,navy,true); hits.add(new Hit(128,137,160,54, () -> chooseRide())); }
        /**
         * Clamps the index. Switching from a train to an animal moves a scene below 4 to 4, and
         * switching back from scene 4 or 5 returns to 0, so each ride type keeps matching
         * landscapes. Both values are saved and the sheet closes.
         */
        void selectVehicle(int value) { boolean before=isAnimal(); vehicle=Math.max(0,Math.min(vehicles.length-1,value)); if(isAnimal()&&!before&&scene<4)scene=4; if(!isAnimal()&&scene>=4)scene=0; prefs.edit().putInt("vehicle",vehicle).putInt("scene",scene).apply(); sheet=0; settingsOpen=false; wake(); }
        /**
         * Clears the hits registered earlier in the frame so taps outside the sheet do nothing.
         * The vehicle sheet has two group tabs (trains 6, 0, 1, 2; animals 3, 4, 5, 7); the
         * landscape sheet offers 4 and 5 for animals and 0–3 for trains, laid out two per row 207
         * px apart.
         */
        void drawChoiceSheet() {
            hits.clear(); rect(92,0,932,600,navy,0); text(sheet==1?"Wer kommt mit?":"Wohin reisen wir?",132,63,34,0xffffffff,true);
            kidAction("Zurück",3,825,22,169,57,true,() -> { sheet=0; settingsOpen=false; wake(); });
            int[] values;
            if(sheet==1){
                choiceGroup=Math.min(1,choiceGroup);
                values=choiceGroup==1?new int[]{3,4,5,7}:new int[]{6,0,1,2};
                String[] names={"Bahnen","Tiere"};
                for(int group=0;group<2;group++){
                    float x=132+group*430; int ink=choiceGroup==group?navy:0xffffffff,
                        back=choiceGroup==group?amber:0xff34545e,target=group;
                    rect(x,85,412,56,back,17); vehicleThumb(group==0?6:7,new RectF(x+16,91,x+80,136));
                    text(names[group],x+100,122,24,ink,true);
                    hits.add(new Hit(x,85,412,56,() -> choiceGroup=target));
                }
            } else { values=isAnimal()?new int[]{4,5}:new int[]{0,1,2,3}; label("Tippe auf ein Bild.",134,119,20,0xffc4dcd9); }
            for(int i=0;i<values.length;i++){
                final int id=values[i]; float x=132+(i%2)*430, y=158+(i/2)*207; boolean sel=(sheet==1?vehicle:scene)==id;
                // Scene thumbnails are cached. Panorama scenes (2, 3, 5) show only their half of
                // the stacked file, and other scenes show the whole image.
                rect(x,y,412,188,sel?0xffc5f0d8:paper,24); if(sheet==1)vehicleThumb(id,new RectF(x+30,y+12,x+412-30,y+126)); else { try{if(sceneThumbs[id]==null)sceneThumbs[id]=loadBitmap(id<2?"leipzig-clay-v310.png":(id==4?"meadow-journey-wide.png":landscapeFile(id)),480);Bitmap source=sceneThumbs[id];color(Color.WHITE);canvas.drawBitmap(source,id==2||id==3||id==5?panoramaSource(source,id):null,new RectF(x+16,y+10,x+412-16,y+128),p);}catch(Exception ignored){} }
                text(sheet==1?vehicles[id]:scenes[id],x+24,y+166,23,navy,true);
                if(sel){circle(x+412-28,y+158,13,teal);line(x+412-35,y+158,x+412-29,y+164,0xffffffff,2.5f);line(x+412-29,y+164,x+412-20,y+152,0xffffffff,2.5f);}
                hits.add(new Hit(x,y,412,188, new SelectionRunnable(this,id)));
            }
        }
        /**
         * A black clock screen. The data timestamp appears once the weather is at least 20 minutes
         * old, and sunrise or sunset show "—" when solar returns 0.
         */
        void drawIdle() {
            canvas.drawColor(Color.BLACK); boolean usable=weather.usable(); long now=System.currentTimeMillis();
            center(clock(now,"HH:mm"),512,150,115,0xffffffff,true); center(clock(now,"EEEE, d. MMMM")+" · "+city,512,192,24,0xffffffff,false);
            line(130,220,894,220,0xff63717a,1); center(usable ? String.format(Locale.GERMAN,"%.0f °C",weather.data.optJSONObject("current").optDouble("temperature_2m")) : "— °C",512,327,75,0xffffffff,true); center(usable ? description(sceneCode()) : "Keine aktuellen Wetterdaten",512,372,27,0xffffffff,false);
            if(usable && weather.ageMinutes() >= 20) center("Stand "+clock(weather.data.optJSONObject("current").optLong("time")*1000,"HH:mm"),512,408,20,0xffb4c1c6,false);
            line(130,433,894,433,0xff63717a,1); long sunrise = usable ? solar("sunrise") : 0, sunset = usable ? solar("sunset") : 0;
            center("Sonnenaufgang",322,472,21,0xffffffff,false); center("Sonnenuntergang",702,472,21,0xffffffff,false); center(sunrise > 0 ? clock(sunrise,"HH:mm") : "—",322,511,30,0xffffffff,true); center(sunset > 0 ? clock(sunset,"HH:mm") : "—",702,511,30,0xffffffff,true); center("Antippen zum Aufwachen",512,568,19,0xff9aabb7,false);
        }
        /**
         * Maps raw touches back into the 1024×600 space. Hits fire on release only if the finger
         * moved less than 30 px. While idle a tap only wakes the screen. Holding the "Eltern" area
         * for 1800 ms with under 20 px of movement opens the parents dialog, but not while a sheet
         * is open. The hits tested are those registered by the last drawn frame.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            float x=(e.getX()-ox)/scale,y=(e.getY()-oy)/scale;
            if(e.getAction()==MotionEvent.ACTION_DOWN){downX=x;downY=y;downAt=SystemClock.elapsedRealtime();return true;}
            if(e.getAction()==MotionEvent.ACTION_UP){ if(idle){wake();return true;} wake(); if(x>=8&&x<=84&&y>=521&&y<=579&&sheet==0&&SystemClock.elapsedRealtime()-downAt>=1800&&Math.abs(x-downX)<20&&Math.abs(y-downY)<20){parents();return true;} if(Math.abs(x-downX)<30&&Math.abs(y-downY)<30)for(Hit hit:hits)if(hit.box.contains(x,y)){hit.action.run();invalidate();break;} performClick();}
            return true;
        }
        @Override public boolean performClick(){ super.performClick(); return true; }
    }

    /**
     * Order matters: prefs must exist before loadSettings, and weather must exist before tick
     * reads weather.error. The one-time horse migration moves horse rides to scene 4 and saves
     * that it has run.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state); prefs=getSharedPreferences("settings",MODE_PRIVATE);
        // Boot gilt nur einmal als Vorgabe; danach entscheidet der Elternwert.
        if (!prefs.getBoolean("autostart_v13", false))
            prefs.edit().putBoolean("boot", true).putBoolean("autostart_v13", true).commit();
        loadSettings();
        if (!prefs.getBoolean("horse_world_v21", false)) {
            if (isHorse()) scene = 4;
            prefs.edit().putBoolean("horse_world_v21", true)
                .putInt("scene", scene).apply();
        }
        weather=new WeatherStore(this); weather.load(lat,lon); board=new Board(); setContentView(board); lastTouch=SystemClock.elapsedRealtime(); applyBrightness(); updateRemote(); ui.post(tick); fetch();
    }
    /**
     * Coordinates are stored as strings and parsed. Scene and vehicle are clamped into their array
     * ranges, so a stored out-of-range index cannot break the lookups into scenes, rideFiles or
     * landscapes.
     */
    void loadSettings() { city=prefs.getString("city","Leipzig"); lat=Double.parseDouble(prefs.getString("lat","51.3397")); lon=Double.parseDouble(prefs.getString("lon","12.3731")); zone=prefs.getString("zone","Europe/Berlin"); brightness=prefs.getInt("brightness",65); scene=Math.max(0,Math.min(scenes.length-1,prefs.getInt("scene",0))); rotateScene=prefs.getBoolean("rotate",false); vehicle=Math.max(0,Math.min(vehicles.length-1,prefs.getInt("vehicle",0))); }

    /**
     * Immersive sticky mode hides the status and navigation bars and lets a swipe show them only
     * briefly. FLAG_KEEP_SCREEN_ON keeps the display awake while the activity is visible.
     */
    void fullscreen() { getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
    /**
     * The system can restore the bars when focus changes, so fullscreen is applied again each time
     * the window regains focus.
     */
    @Override public void onWindowFocusChanged(boolean focus) { super.onWindowFocusChanged(focus); if(focus) fullscreen(); }
    @Override protected void onResume() {
        // Returning to the front cancels any pending kiosk return and closes the maintenance
        // window early.
        super.onResume(); ui.removeCallbacks(kioskReturn); maintenanceUntil = 0; foreground = true; fullscreen();
        if(board != null) board.invalidate();
    }
    /**
     * The return is scheduled only while this app is the default home screen, with a one-second
     * delay before it runs.
     */
    @Override protected void onPause() { super.onPause(); foreground = false; if (isKioskHome()) ui.postDelayed(kioskReturn, 1000); }
    /**
     * Asks the package manager which activity answers a plain HOME intent and compares that
     * package with this app's own.
     */
    boolean isKioskHome() {
        ResolveInfo home = getPackageManager().resolveActivity(new Intent(Intent.ACTION_MAIN)
            .addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY);
        return home != null && home.activityInfo != null
            && getPackageName().equals(home.activityInfo.packageName);
    }
    /**
     * Confirming opens a five-minute window before firing the given settings intent, so
     * kioskReturn does not pull the app back over it.
     */
    void openAndroid(String action) {
        new AlertDialog.Builder(this).setTitle("Eltern: Android öffnen")
            .setMessage("Android wird für 5 Minuten freigegeben. Home führt jederzeit zurück zu Syrania.")
            .setNegativeButton("Hier bleiben", null).setPositiveButton("5 Minuten freigeben", (d,w) -> {
                maintenanceUntil = SystemClock.elapsedRealtime() + 5 * 60 * 1000;
                startActivity(new Intent(action)); }).show();
    }
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent); fullscreen(); }
    /**
     * closed makes tick and kioskReturn return at once. Pending callbacks are removed, the
     * executor is interrupted and the remote server is closed.
     */
    @Override protected void onDestroy() { closed=true; ui.removeCallbacksAndMessages(null); worker.shutdownNow(); if(remote!=null)remote.close(); super.onDestroy(); }
    /**
     * Back closes an open sheet first, then wakes from idle, then returns to home. On the home
     * page it only shows a hint about the parents' long press.
     */
    @Override public void onBackPressed() { if (board != null && board.sheet != 0) { board.sheet=0; settingsOpen=false; wake(); } else if (idle) wake(); else if (page!=0) { page=0; board.invalidate(); } else Toast.makeText(this,"Eltern: unten links 2 Sekunden gedrückt halten",Toast.LENGTH_SHORT).show(); }
    /**
     * Counts as a touch: leaves idle, restarts the two-minute countdown, restores brightness and
     * redraws.
     */
    void wake() { idle=false; lastTouch=SystemClock.elapsedRealtime(); applyBrightness(); board.invalidate(); }
    long elapsed() { return Core.elapsed(accumulated, started, running, SystemClock.elapsedRealtime()); }
    /**
     * Finds today's entry in daily.time (compared as yyyy-MM-dd in the configured zone) and
     * returns the named array's value at that index in milliseconds. It returns 0 when the data or
     * the date is missing; callers treat 0 as unknown.
     */
    long solar(String name) { try { JSONObject daily=weather.data.getJSONObject("daily"); JSONArray dates=daily.getJSONArray("time"); String today=clock(System.currentTimeMillis(),"yyyy-MM-dd"); for(int i=0;i<dates.length();i++)if(clock(dates.getLong(i)*1000,"yyyy-MM-dd").equals(today))return daily.getJSONArray(name).getLong(i)*1000; } catch (Exception ignored) {} return 0; }
    /**
     * A preview overrides everything. Otherwise Core.phase receives today's sunrise and sunset (0
     * when the weather is unusable) and the current hour in the configured zone.
     */
    int computePhase() { return preview >= 0 ? preview : Core.phase(System.currentTimeMillis(), weather.usable()?solar("sunrise"):0, weather.usable()?solar("sunset"):0, Calendar.getInstance(TimeZone.getTimeZone(zone)).get(Calendar.HOUR_OF_DAY)); }
    /**
     * The checks run in order: 0 sunny, 1–3 cloudy, up to 48 fog, 95 and above thunder, 71–77, 85
     * and 86 snow, and every other code rain.
     */
    static String description(int code) { return code==0?"Sonnig":code<=3?"Wolkig":code<=48?"Nebel":code>=95?"Gewitter":code>=71&&code<=77||code==85||code==86?"Schnee":"Regen"; }
    void timer(String mode) {
        // "start" on a finished round clears it first. A fresh round forces a scene-time refresh,
        // picks a new finale, reshuffles the surprises and, if enabled, rotates the scene: animals
        // toggle 4 ↔ 5 and trains cycle 0 → 1 → 2 → 3 → 0. Resuming after a pause keeps
        // roundStarted, so none of this happens again. "start" while running and unknown modes
        // only wake and redraw.
        wake(); if(mode.equals("pause")){accumulated=elapsed();running=false;} else if(mode.equals("reset")){running=false;roundStarted=false;accumulated=0;completionStarted=-1;} else if(mode.equals("start")&&!running) { if(accumulated>=Core.DURATION) { accumulated=0; completionStarted=-1; roundStarted=false; } if(accumulated==0&&!roundStarted) { refreshSceneTime(true); newFinaleRound(); board.surprises.reshuffle(board.surpriseRandom.nextLong());
            if(rotateScene) scene = isAnimal()
                ? (scene == 4 ? 1 : 0) + 4 : (scene + 1) % 4; }
            roundStarted=true;started=SystemClock.elapsedRealtime();running=true; } board.invalidate(); }

    /**
     * Idle caps brightness at 12 % and every level has a 5 % floor. A setting of 65 gives 0.65
     * awake and 0.12 idle; a setting of 3 would give 0.05.
     */
    void applyBrightness() { WindowManager.LayoutParams p=getWindow().getAttributes(); p.screenBrightness=Math.max(.05f,(idle?Math.min(brightness,12):brightness)/100f); getWindow().setAttributes(p); }
    void fetch() {
        // lastFetch is stamped before the task is submitted, so tick measures the fetch interval
        // from the request rather than the response.
        if (fetching || closed) return; fetching=true; weather.busy=true; lastFetch=SystemClock.elapsedRealtime(); worker.execute(new FetchTask(this));
    }
    /**
     * Creates a new formatter on each call, in German and in the configured zone, so every date
     * and time on screen follows the zone setting rather than the device's.
     */
    String clock(long millis,String format){SimpleDateFormat f=new SimpleDateFormat(format,Locale.GERMAN);f.setTimeZone(TimeZone.getTimeZone(zone));return f.format(new Date(millis));}
    /**
     * Cache for refreshSceneTime. The cached values are returned by phase, currentMoon,
     * calculatedSunTimes, sunSceneTime and sceneSunPosition.
     */
    long sceneTimeAt = -1, cachedWall = 0, cachedSunTime = 0;
    double cachedLat = Double.NaN, cachedLon = Double.NaN; String cachedZone;
    JSONObject cachedWeather; int cachedPhase, cachedPreview = -99;
    long[] cachedSunTimes; double[] cachedSunPosition; double cachedMoon;
    long sceneWallNow() { return System.currentTimeMillis(); }
    /**
     * Reuses the cache unless forced, older than five minutes, or the wall clock has drifted more
     * than 30 s from monotonic time (for example after the clock was set). It also recomputes when
     * the location, zone or preview changes, or when weather.data is a different object, which is
     * compared by identity. For a preview, night uses the second sun time plus 12 h. Otherwise it
     * interpolates between the first and third times; with 06:00 and 20:00, preview 1 lands at
     * 06:00 + 0.24 × 14 h = 09:21:36.
     */
    void refreshSceneTime(boolean force) {
        long monotonic = SystemClock.elapsedRealtime(), wall = sceneWallNow();
        boolean sameInputs = !force && sceneTimeAt >= 0 && monotonic - sceneTimeAt < SCENE_TIME_INTERVAL
            && Math.abs(wall - cachedWall - (monotonic - sceneTimeAt)) < 30000
            && cachedLat == lat && cachedLon == lon && Objects.equals(cachedZone, zone)
            && cachedPreview == preview && cachedWeather == weather.data;
        if (sameInputs) return;
        sceneTimeAt = monotonic; cachedWall = wall; cachedLat = lat; cachedLon = lon;
        cachedZone = zone; cachedPreview = preview; cachedWeather = weather.data;
        cachedPhase = computePhase(); cachedSunTimes = Core.sunTimes(wall, lat, lon);
        cachedSunTime = wall;
        if (preview >= 0) cachedSunTime = preview == 5 ? cachedSunTimes[1] + 43200000
            : cachedSunTimes[0] == 0 || cachedSunTimes[2] == 0 ? cachedSunTimes[1]
            : cachedSunTimes[0] + (long) ((cachedSunTimes[2] - cachedSunTimes[0])
            * new double[]{0.06, 0.24, 0.5, 0.73, 0.94}[Math.min(4, preview)]);
        cachedSunPosition = Core.sunPosition(cachedSunTime, lat, lon);
        cachedMoon = Core.moon(wall);
    }
    /**
     * The current day phase (0–5) from the cache, recomputed only when refreshSceneTime finds
     * changed inputs.
     */
    int phase() { refreshSceneTime(false); return cachedPhase; }
    /**
     * Priority: loading, then the last error, then no data, then data too old to use, then the
     * data time, marked "ältere Daten" from 20 minutes of age.
     */
    String status() { if(fetching)return"Wetter wird geladen …"; if(!weather.error.isEmpty())return weather.error; if(weather.data==null)return"Noch keine Wetterdaten"; if(!weather.usable())return"Wetter älter als 24 Stunden · bitte aktualisieren"; return"Stand "+clock(weather.data.optJSONObject("current").optLong("time")*1000,"HH:mm")+(weather.ageMinutes()>=20?" · ältere Daten":" · aktuell"); }

    void parents() {
        // Builds the parents form in code inside a scroll view. settingsOpen keeps idle from
        // starting while the dialog is shown.
        wake(); settingsOpen=true; LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(18,18,18,18); ScrollView scroll=new ScrollView(this); scroll.addView(root);
        label(root,"ELTERNBEREICH · Syrania 3.10",20); label(root,status(),14); if(weather.usable()) label(root,"Luftfeuchte: "+weather.data.optJSONObject("current").optInt("relative_humidity_2m")+" % · Daten: Open-Meteo",16);
        EditText place=field(root,"Ort",city), latEdit=field(root,"Breitengrad",String.valueOf(lat)), lonEdit=field(root,"Längengrad",String.valueOf(lon)), zoneEdit=field(root,"Zeitzone",zone);
        // The SeekBar runs from 0 to 95 and is offset by 5, so its position maps to a brightness
        // of 5–100 %.
        label(root,"Helligkeit (5–100 %)",16); SeekBar brightnessBar=new SeekBar(this); brightnessBar.setMax(95); brightnessBar.setProgress(brightness-5); root.addView(brightnessBar);
        label(root,"Reisemotiv",16); Spinner vehicleSpinner=new Spinner(this); vehicleSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,vehicles)); vehicleSpinner.setSelection(vehicle); root.addView(vehicleSpinner);
        label(root,"Landschaft der Reise",16); Spinner sceneSpinner=new Spinner(this); sceneSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,scenes)); sceneSpinner.setSelection(scene); root.addView(sceneSpinner);
        CheckBox rotateBox=check(root,"Landschaft bei jeder neuen Fahrt wechseln",rotateScene); CheckBox bootBox=check(root,"Nach Tablet-Neustart öffnen",prefs.getBoolean("boot",true)); CheckBox remoteBox=check(root,"Fernbedienung im lokalen WLAN aktivieren",prefs.getBoolean("remote",false));
        label(root,"Fernbedienung ist optional und verwendet einen Zugriffsschlüssel. Nur im vertrauenswürdigen WLAN einschalten.",13);
        button(root,"Wetter jetzt aktualisieren", () -> fetch()); button(root,"48 Stunden / 7 Tage Verlauf", () -> { if(parentsDialog != null) parentsDialog.dismiss(); page=4; board.invalidate(); });
        // Spinner position 0 means automatic, so the selection is preview + 1 and the live value
        // -1 selects position 0.
        label(root,"Tagesphase als Vorschau",16); Spinner phaseSpinner=new Spinner(this); phaseSpinner.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Automatisch","Früh","Morgen","Mittag","Tag","Abend","Nacht"})); phaseSpinner.setSelection(preview+1); root.addView(phaseSpinner);
        button(root,"Ruheansicht anzeigen", () -> { if(parentsDialog != null) parentsDialog.dismiss(); idle=true; applyBrightness(); board.invalidate(); }); button(root,"Android-WLAN öffnen", () -> openAndroid(Settings.ACTION_WIFI_SETTINGS)); button(root,"Fernbedienung: Adresse und Schlüssel", this::remoteInfo);
        // Writes the current data and history as indented JSON into the app's external files
        // directory and shows the path. Any failure shows a short error toast instead.
        button(root,"Wetterdaten exportieren", () -> { try { JSONObject bundle=new JSONObject().put("weather",weather.data).put("history",weather.history); File file=new File(getExternalFilesDir(null),"syrania-export.json"); try(FileOutputStream output=new FileOutputStream(file)) { output.write(bundle.toString(2).getBytes("UTF-8")); } Toast.makeText(MainActivity.this,"Gespeichert: "+file.getAbsolutePath(),Toast.LENGTH_LONG).show(); } catch(Exception e) { Toast.makeText(MainActivity.this,"Export fehlgeschlagen",Toast.LENGTH_LONG).show(); } });
        label(root,"Wettervorhersagen: Open-Meteo (CC BY 4.0). Verlauf: stündlich gespeicherte Wetterwerte, keine eigenen Messungen. Grafiken aus Syrania 0.6.1; Andika von SIL (OFL).",13);
        // Kept in parentsDialog so the history and idle buttons can dismiss it before changing the
        // view. The Save button is created without a listener here; SettingsShowListener receives
        // the dialog and every input once it is shown.
        AlertDialog dialog=new AlertDialog.Builder(this).setView(scroll).setPositiveButton("Speichern",null).setNegativeButton("Zurück",null).create(); parentsDialog=dialog;
        // Dismissal restarts the idle countdown from now and restores fullscreen, since the dialog
        // may have shown the system bars.
        dialog.setOnDismissListener(d -> { settingsOpen=false; lastTouch=SystemClock.elapsedRealtime(); fullscreen(); });
        dialog.setOnShowListener(new SettingsShowListener(this,dialog,place,latEdit,lonEdit,zoneEdit,brightnessBar,sceneSpinner,vehicleSpinner,phaseSpinner,rotateBox,bootBox,remoteBox));
        // The dialog has its own window, so it needs its own keep-screen-on flag to keep the
        // display awake while parents edit.
        dialog.show(); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    void label(LinearLayout root,String text,int size){TextView view=new TextView(this);view.setText(text);view.setTextSize(size);view.setPadding(0,10,0,7);root.addView(view);}
    EditText field(LinearLayout root,String name,String value){label(root,name,14);EditText edit=new EditText(this);edit.setSingleLine(true);edit.setText(value);root.addView(edit);return edit;}
    CheckBox check(LinearLayout root,String name,boolean value){CheckBox box=new CheckBox(this);box.setText(name);box.setChecked(value);root.addView(box);return box;}
    void button(LinearLayout root,String name,Runnable action){Button button=new Button(this);button.setText(name);button.setOnClickListener(v -> action.run());root.addView(button);}
    /**
     * Always closes the running server before deciding, so saving settings restarts the server or
     * leaves it off according to the stored flag.
     */
    void updateRemote(){ if(remote!=null){remote.close();remote=null;} if(prefs.getBoolean("remote",false)){remote=new RemoteServer(this);remote.start();} }
    /**
     * Shows the local address on port 8787 and the access token in selectable text, or a hint when
     * the server is not running.
     */
    void remoteInfo(){ if(remote==null){Toast.makeText(this,"Fernbedienung zuerst aktivieren und speichern",Toast.LENGTH_LONG).show();return;} TextView view=new TextView(this); view.setPadding(24,24,24,24); view.setTextIsSelectable(true); view.setText("Adresse: http://"+RemoteServer.address()+":8787\n\nZugriffsschlüssel:\n"+remote.token+"\n\nIm Browser eingeben. Die Verbindung bleibt unverschlüsselt im lokalen WLAN."); new AlertDialog.Builder(this).setTitle("Lokale Fernbedienung").setView(view).setPositiveButton("Schließen",null).show(); }
    /**
     * finale_character is JSON null until the timer has finished. A JSON error is swallowed and
     * returns the fields added so far.
     */
    JSONObject snapshot(){JSONObject value=new JSONObject();try{value.put("app","Syrania Android").put("version","3.10.0").put("city",city).put("page",page).put("timer_ms",elapsed()).put("running",running).put("brightness",brightness).put("idle",idle).put("scene",scene).put("vehicle",vehicle).put("finale_character",elapsed()>=Core.DURATION?roundFinale:JSONObject.NULL).put("phase",phase()).put("weather_available",weather.usable()).put("weather",weather.usable()?weather.data:JSONObject.NULL).put("history",weather.history).put("status",status());}catch(Exception ignored){}return value;}
    /**
     * Applies keys in a fixed order. vehicle goes through selectVehicle, which may also change and
     * save the scene, so an explicit scene in the same command overrides it. page is clamped to
     * 0–4, brightness to 5–100 (saved), scene to its range (saved) and phase to -1..5. idle is
     * applied after the opening wake, so "idle": true still takes effect, and brightness is
     * reapplied last.
     */
    void command(JSONObject value){wake();if(value.has("vehicle"))board.selectVehicle(value.optInt("vehicle"));String timer=value.optString("timer");if(timer.length()>0)timer(timer);if(value.has("page"))page=Math.max(0,Math.min(4,value.optInt("page")));if(value.has("brightness")){brightness=Math.max(5,Math.min(100,value.optInt("brightness")));prefs.edit().putInt("brightness",brightness).apply();}if(value.has("scene")){scene=Math.max(0,Math.min(scenes.length-1,value.optInt("scene")));prefs.edit().putInt("scene",scene).apply();}if(value.has("phase"))preview=Math.max(-1,Math.min(5,value.optInt("phase")));if(value.optBoolean("refresh"))fetch();if(value.has("idle"))idle=value.optBoolean("idle");applyBrightness();board.invalidate();}
}
