package com.norlelix.crabball;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Robolectric as the program's host. Robolectric leaves every javax class to the JVM's own
 * loader, so this runner has the port's javax.microedition classes loaded in the sandbox beside
 * the game that calls them. Each test gets a sandbox of its own, as each start of the program
 * gets a process of its own, so the game's static state starts fresh.
 */
public class Host extends RobolectricTestRunner {
    public Host(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Copies the default configuration, so only shouldAcquire differs.
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                // Acquiring javax.microedition loads the port's classes in the sandbox loader, so
                // their statics start fresh each test.
                return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
            }

            @Override
            public boolean equals(Object o) {
                // Identity equality keeps Robolectric from reusing a sandbox cached under an equal
                // configuration, so each test gets its own.
                return o == this;
            }

            @Override
            public int hashCode() {
                return System.identityHashCode(this);
            }
        };
    }

    /**
     * Does the host's part of a start: media a device's decoder would describe, the activity, and
     * its surface's callbacks with the screen's size.
     */
    static ActivityController<MainActivity> start() {
        // The shadow player needs media info for every source it is given. Each source gets 500 ms
        // of duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Robolectric does not fire the surface's callbacks itself, so they are fired by hand.
        showSurface();
        return controller;
    }

    /** Fires the surface's callbacks with the screen's size, as a device does for a new surface. */
    static void showSurface() {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(MainActivity.surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        // Uses the view's own size, so the game sees the same dimensions as the bitmap screen()
        // draws.
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, MainActivity.surface.getWidth(), MainActivity.surface.getHeight());
    }

    /** Draws the surface view as a compositor would. */
    static Bitmap screen() {
        Bitmap bitmap = Bitmap.createBitmap(MainActivity.surface.getWidth(), MainActivity.surface.getHeight(), Bitmap.Config.ARGB_8888);
        MainActivity.surface.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The last frame drawn. */
    static Bitmap shown;

    /**
     * Starts the program, lets its loop turn a few times, then ends the loop the program's way,
     * so that the test turns the game itself.
     */
    static ActivityController<MainActivity> takeOver() throws InterruptedException {
        ActivityController<MainActivity> controller = start();
        // Waits for three ticks, so the loop has run and drawn before it is stopped.
        while (BaseClass.ticksCounter < 3)
            Thread.sleep(5);
        Application.exiting = true;
        // isFinishing turns true only once the loop has exited its own way; after that only turn()
        // moves the game.
        while (!MainActivity.activity.isFinishing())
            Thread.sleep(5);
        shown = screen();
        return controller;
    }

    /** Turns the game n times, each turn ms later than the last, drawing each frame. */
    static void turn(int n, int ms) {
        for (int i = 0; i < n; i++) {
            try {
                // Real time passes between turns, so timers measured against the clock advance as
                // on a device.
                Thread.sleep(ms);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            // Runs one turn on the test thread, since the game's own loop has stopped.
            Application.screen.turn();
            shown = screen();
        }
    }

    static void turn(int n) {
        turn(n, 0);
    }

    static void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        MainActivity.surface.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    static void tap(int x, int y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        turn(1);
        // A turn between down and up lets the game see the press before the release.
        touch(MotionEvent.ACTION_UP, x, y);
        turn(1);
    }

    /** Taps row i of the list on the screen. */
    static void tapRow(int i) {
        // Mirrors the list layout: no more rows than fit in boxH, each at most 1.5 font heights.
        // With boxH 300, font 20 and 5 items, num is 5, dh is min(30, 60) = 30, and row 2's centre
        // is boxY + 75. An empty list makes num 0 and the division throws.
        int num = Math.min(Interface.curMenu.length, BaseClass.boxH / BaseClass.getFontHeight(1));
        int dh = Math.min(BaseClass.getFontHeight(1) * 3 / 2, BaseClass.boxH / num);
        // scrollY is subtracted, so a scrolled list is hit where it is drawn.
        tap(BaseClass.screenWidth / 2, BaseClass.boxY + i * dh + dh / 2 - Interface.scrollY);
    }

    /** Taps the left (OK) or right (Back) soft key. */
    static void softKey(boolean left) {
        // 20 px in from either side and 10 px above the bottom of the full screen height.
        tap(left ? 20 : BaseClass.screenWidth - 20, BaseClass.fullScreenHeight - 10);
    }

    static void key(int code) {
        MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        turn(1);
        MainActivity.surface.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        turn(1);
    }

    /** Starts, picks English, answers the sound question and skips the splash screens. */
    static ActivityController<MainActivity> toMenu(boolean sound) throws InterruptedException {
        ActivityController<MainActivity> controller = takeOver();
        menu(sound);
        return controller;
    }

    /** From the language list: picks English, answers the sound question, skips the splash. */
    static void menu(boolean sound) {
        tapRow(0);
        turn(1);
        tapRow(sound ? 1 : 0);
        // One tap per splash screen, each after a turn that draws it.
        for (int i = 0; i < 3; i++) {
            turn(1);
            tap(400, 200);
        }
        turn(1);
    }

    /** Drops the ball on the ground at x and waits for the point to be counted. */
    static void land(int x) {
        Game.ballX = x;
        // Starts one radius plus 50 above the ground and falling fast, so it lands within the
        // turns below.
        Game.ballY = Game.BALL_R + 50;
        Game.speedX = 0;
        Game.speedY = -8000;
        // 20 turns of 120 ms give 2.4 s for the landing and the point to be counted.
        turn(20, 120);
    }

    /** How many pixels of the last frame have this colour. */
    static int count(int rgb) {
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        int n = 0;
        for (int pixel : pixels)
            if (pixel == (0xff000000 | rgb))
                n++;
        return n;
    }
}
