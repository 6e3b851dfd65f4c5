/*
 * Starts the app through AppDriver and steps it until the foreground activity has stayed the same
 * for three seconds, or a minute has passed. Each new activity's class and visible texts are
 * printed as it appears, then the settled one's, and finally a screenshot is saved.
 */
package com.dalmenia.logistics;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The program's start (README): the replacement server, then the app as Android launches it
 * (BaseApp, then the launcher activity) under Robolectric, until it settles on a screen. Prints
 * each screen it passes with its texts, and writes a picture of the last one to target/start.png.
 * Run with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void run() throws Exception {
        AppDriver app = new AppDriver();
        app.start();
        Activity shown = null;
        long end = System.currentTimeMillis() + 60000;
        // quietSince restarts at each new screen, so a chain of quick redirects keeps the loop
        // going; it stops after 3000 ms without a change, or at the 60000 ms limit.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 3000) {
            // Compares instances, so the same activity is printed once; shown starts null, so the
            // first activity seen is printed.
            if (app.current() != shown) {
                shown = app.current();
                quietSince = System.currentTimeMillis();
                System.out.println("Screen: " + shown.getClass().getName());
                for (String text : app.visibleTexts()) {
                    System.out.println("    " + text);
                }
            }
            app.step();
            Thread.sleep(20);
        }
        System.out.println("Settled on: " + shown.getClass().getName());
        for (String text : app.visibleTexts()) {
            System.out.println("    " + text);
        }
        // Makes sure the screenshot's directory exists; if it is already there, nothing changes.
        new File("target").mkdirs();
        app.screenshot("target/start.png");
        System.out.println("Picture: target/start.png");
    }
}
