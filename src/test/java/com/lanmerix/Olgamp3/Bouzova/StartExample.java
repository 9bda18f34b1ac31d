package com.lanmerix.Olgamp3.Bouzova;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (see README): runs the app as a user starts it, with the audio host stand-in serving
 * its tracks, prints the list's rows and saves a picture of the screen as target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        try (AudioHostStub host = new AudioHostStub(AppRunner.writeTracks(new File("target/audio-host")), 8088)) {
            AppRunner runner = new AppRunner();
            Audio519660 activity = runner.launch();
            for (String row : runner.rows()) {
                System.out.println("row: " + row);
            }
            View screen = activity.getWindow().getDecorView();
            Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(picture));
            try (OutputStream out = new FileOutputStream("target/screen.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: target/screen.png");
        }
    }
}
