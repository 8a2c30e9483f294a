/*
 * Launches MainActivity through Robolectric with an empty intent and checks the state onCreate
 * leaves behind: the application class, the static fields it sets, and that no dialog appears.
 */
package cn.lanrevik.lshaoapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersTheActivityAndOffersNothing() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();

        assertTrue(activity.getApplication() instanceof MyApplication);
        assertSame(activity, MainActivity.mainActivity);
        assertEquals(0, MainActivity.appTarget);
        assertTrue(new File(MainActivity.SDPath).isDirectory());
        // With no versionCode extra the update branch in onCreate is skipped, so nothing is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }
}
