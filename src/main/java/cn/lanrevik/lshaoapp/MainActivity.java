/*
 * Saves the running instance and external storage path in static fields, then, when the launch
 * intent has a versionCode extra, passes that code and the downloadUrl extra to a new
 * UpdateManager to start the update check.
 */
package cn.lanrevik.lshaoapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;

/**
 * The launcher activity. It registers itself for the classes that reach it statically and, when
 * launched with update info, offers the update.
 */
public class MainActivity extends Activity {
    public static MainActivity mainActivity;
    // 0 is inkWord, the target that every branch falls back to.
    public static int appTarget = 0;
    public static String SDPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        SDPath = Environment.getExternalStorageDirectory().getPath();
        Intent intent = getIntent();
        if (intent.hasExtra("versionCode")) {
            String downloadUrl = intent.getStringExtra("downloadUrl");
            // hasExtra already proved the key exists, so the 0 default is used only if the extra
            // is not an int.
            new UpdateManager(downloadUrl, this).startCheckUpdate(intent.getIntExtra("versionCode", 0), downloadUrl);
        }
    }
}
