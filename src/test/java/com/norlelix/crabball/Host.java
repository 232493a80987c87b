package com.norlelix.crabball;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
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
 * the game that calls them.
 */
public class Host extends RobolectricTestRunner {
    public Host(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return name.startsWith("javax.microedition.") || super.shouldAcquire(name);
            }
        };
    }

    /**
     * Does the host's part of a start: media a device's decoder would describe, the activity, and
     * its surface's callbacks with the screen's size.
     */
    static ActivityController<MainActivity> start() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(MainActivity.surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks())
            callback.surfaceCreated(holder);
        holder.emitSurfaceChanged(PixelFormat.RGBA_8888, MainActivity.surface.getWidth(), MainActivity.surface.getHeight());
        return controller;
    }

    /** Draws the surface view as a compositor would. */
    static Bitmap screen() {
        Bitmap bitmap = Bitmap.createBitmap(MainActivity.surface.getWidth(), MainActivity.surface.getHeight(), Bitmap.Config.ARGB_8888);
        MainActivity.surface.draw(new Canvas(bitmap));
        return bitmap;
    }
}
