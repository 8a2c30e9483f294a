/*
 * Checks that LanguageManager.getValue picks its strings from MainActivity.appTarget and the lang
 * entry of the LshaoCookie preferences, and saves a chosen language there. Because LanguageManager
 * keeps its state in static fields, reset clears them before and after each test.
 */
package cn.lanrevik.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import cn.lanrevik.lshaoapp.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {
    private SharedPreferences cookie;

    @Before
    public void start() {
        reset(0);
        Robolectric.buildActivity(MainActivity.class, new Intent()).setup();
        cookie = MainActivity.mainActivity.getSharedPreferences("LshaoCookie", Context.MODE_PRIVATE);
    }

    @After
    public void resetStatics() {
        reset(0);
    }

    private static void reset(int appTarget) {
        MainActivity.appTarget = appTarget;
        // A null languageJson makes the next getValue reload, so a changed appTarget takes effect.
        LanguageManager.languageJson = null;
        LanguageManager.languageName = "zh-CN";
    }

    @Test
    public void theAppTargetDecidesTheLanguageAndAppName() {
        assertEquals("发现新版本，立即下载更新吗？", LanguageManager.getValue("updateMessage"));
        // A key absent from the loaded strings yields an empty string.
        assertEquals("", LanguageManager.getValue("noSuchKey"));

        reset(12);
        assertEquals("正在连接到千骏自习室", LanguageManager.getValue("androidConnectionAlert"));

        // isZh holds for target 1, but refreshLanguageJson's own list gives it English.
        reset(1);
        assertEquals("Connecting to Uniqguru server", LanguageManager.getValue("androidConnectionAlert"));
    }

    @Test
    public void aPickedLanguageIsSavedAndASavedOneIsKept() {
        // No reset needed: start left languageJson null, so this getValue loads for target 2 and
        // stores en-US as lang.
        MainActivity.appTarget = 2;
        assertEquals("Update", LanguageManager.getValue("updateButton"));
        assertEquals("en-US", cookie.getString("lang", ""));

        reset(2);
        // commit writes synchronously, so the reload right after sees ms-MY.
        cookie.edit().putString("lang", "ms-MY").commit();
        assertEquals("Update", LanguageManager.getValue("updateButton"));
        // The saved ms-MY is not overwritten by the target's own pick.
        assertEquals("ms-MY", cookie.getString("lang", ""));

        LanguageManager.setDefaultLanguage("zh-CN");
        assertEquals("zh-CN", cookie.getString("lang", ""));
    }
}
