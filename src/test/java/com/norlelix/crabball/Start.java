package com.norlelix.crabball;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Starts the program as Android would, with Robolectric as the host: the activity is created, its
 * surface gets the screen's size, the game's loop runs for a few seconds and is then ended the
 * program's way, and what the surface shows is written to target/start.png. An example, not a
 * test.
 */
@RunWith(Host.class)
public class Start {
    @Test
    public void start() throws Exception {
        Host.start();
        Thread.sleep(3000);
        Application.exiting = true;
        while (!MainActivity.activity.isFinishing())
            Thread.sleep(10);
        File file = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Host.screen().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The screen is in " + file.getAbsolutePath());
    }
}
