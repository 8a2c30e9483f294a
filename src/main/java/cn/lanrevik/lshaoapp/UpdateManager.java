/*
 * Compares a server-supplied version code with the installed app and, if the user agrees,
 * downloads an APK and hands it to the package installer. startCheckUpdate stores the target
 * version and URL and calls checkUpdate, whose dialog's positive button runs downloadAPK; that
 * shows a progress dialog and starts DownloadApkThread. The thread streams the file to disk and
 * posts DOWNLOAD and DOWNLOAD_FINISH messages to mHandler, so progress-bar updates and installApk
 * run on the handler's thread, not the download thread. The progress, mSavePath and cancelUpdate
 * fields are shared by both threads, and installApk relies on mSavePath having been set by the
 * thread.
 */
package cn.lanrevik.lshaoapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;

import androidx.core.content.FileProvider;

import cn.lanrevik.util.LanguageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class UpdateManager {
    /**
     * Message codes dispatched by mHandler; the download thread sends the first two.
     */
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_FINISH = 2;
    private static final int CHECKUPDATE = 3;

    private String downloadUrl = "";
    private int newVersionCode = 0;
    private AlertDialog mDownloadDialog;
    /**
     * Set only by the download dialog's Cancel button; the download loop stops once it is true.
     */
    private boolean cancelUpdate = false;
    private ProgressBar mProgress;
    /**
     * Percent complete, written by the download thread and read by mHandler when it handles
     * DOWNLOAD.
     */
    private int progress = 0;
    /**
     * Directory of the downloaded APK; it stays null until a download has run, since only
     * DownloadApkThread assigns it.
     */
    private String mSavePath;
    Thread servletThread;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs UpdateManager; messages from the download thread are handled there, which is
     * where the dialog views get touched.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DOWNLOAD:
                    mProgress.setProgress(progress);
                    break;
                case DOWNLOAD_FINISH:
                    installApk();
                    break;
                case CHECKUPDATE:
                    checkUpdate();
                    break;
                default:
                    break;
            }
        }
    };
    String urlStr;
    MainActivity mainActivity;

    /**
     * mainActivity serves as the Context for dialogs, package lookups and the install intent.
     */
    public UpdateManager( String urlStr,MainActivity mainActivity) {
        this.urlStr = urlStr;
        this.mainActivity = mainActivity;
    }
    /**
     * The version and URL stored here are what checkUpdate compares and what the download thread
     * fetches.
     */
    public void startCheckUpdate(int newVersionCode, String downloadUrl){
        this.downloadUrl = downloadUrl;
        this.newVersionCode = newVersionCode;
        checkUpdate();
    }
    /**
     * Offers the update when the server version is newer than the installed one.
     */
    private void checkUpdate() {
        // If the installed version cannot be read this is 0, so any positive server version counts
        // as newer.
        int versionCode = getVersionCode(mainActivity);

        // Strictly greater: an equal server version shows nothing, and a null or empty URL also
        // suppresses the prompt even when a newer version exists.
        if (newVersionCode > versionCode) {
            if(downloadUrl != null && !downloadUrl.isEmpty()){
                AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
                builder.setTitle(null);
                builder.setMessage(LanguageManager.getValue("updateMessage"));
                builder.setPositiveButton(LanguageManager.getValue("updateButton"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                        downloadAPK();
                    }
                });
                builder.setNegativeButton(LanguageManager.getValue("updateCancel"), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        }
    }


    /**
     * Shows the progress dialog and starts the download.
     */
    private void downloadAPK() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setTitle(LanguageManager.getValue("updateAndroidHint"));
        final LayoutInflater inflater = LayoutInflater.from(mainActivity);
        // mProgress has to be assigned before the thread starts, because the first DOWNLOAD
        // message updates it.
        View v = inflater.inflate(R.layout.softupdate_progress, null);
        mProgress = v.findViewById(R.id.update_progress);
        builder.setView(v);
        builder.setNegativeButton(LanguageManager.getValue("updateCancel"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
                cancelUpdate = true;
            }
        });
        // With back-key and outside-touch cancellation both off, the Cancel button is the only way
        // for the user to stop the download.
        builder.setCancelable(false);
        mDownloadDialog = builder.create();
        mDownloadDialog.setCanceledOnTouchOutside(false);
        mDownloadDialog.show();

        new DownloadApkThread().start();
    }


    /**
     * Downloads the APK into the download folder, reporting progress to the handler.
     */
    private class DownloadApkThread extends Thread {
        @Override
        public void run() {
            try {
                // Without mounted external storage nothing is downloaded and the thread goes
                // straight to dismissing the dialog.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    mSavePath = MainActivity.SDPath + "/download";
                    URL url = new URL(downloadUrl);
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.connect();
                    int length = conn.getContentLength();
                    InputStream is = conn.getInputStream();

                    File file = new File(mSavePath);
                    if (!file.exists()) {
                        // mkdir creates only the last path component, so the SDPath directory has
                        // to exist already for the file below to be writable.
                        file.mkdir();
                    }
                    // The name depends on MainActivity.appTarget and falls back to inkWord.apk for
                    // any unlisted target; installApk repeats this mapping and has to stay in step
                    // with it.
                    String fileName = "inkWord.apk";
                    if (MainActivity.appTarget == 2) {
                        fileName = "Noosphere.apk";
                    } else if (MainActivity.appTarget == 1){
                        fileName = "UniqGuru.apk";
                    } else if (MainActivity.appTarget == 3){
                        fileName = "NoosphereCN.apk";
                    } else if (MainActivity.appTarget == 4 || MainActivity.appTarget == 5) {
                        fileName = "LshaoTest.apk";
                    } else if (MainActivity.appTarget == 10) {
                        fileName = "inkwordApp.apk";
                    }else if(MainActivity.appTarget == 11){
                        fileName = "StudyRoom.apk";
                    }else if(MainActivity.appTarget == 12){
                        fileName = "QianJun.apk";
                    }
                    File ApkFile = new File(mSavePath, fileName);
                    // A read or write that throws still closes both streams and the connection.
                    try (is; FileOutputStream fos = new FileOutputStream(ApkFile)) {
                        int count = 0;
                        byte[] buffer = new byte[1024];
                        do {
                            int numread = is.read(buffer);
                            // read returns -1 at end of stream; clamping keeps that from lowering
                            // count.
                            count += Math.max(numread, 0);
                            // Example: with length 4096 and count 1024, progress is
                            // (1024/4096)*100 = 25; float division avoids the truncation to 0 that
                            // int division would give before the last chunk.
                            progress = (int) (((float) count / length) * 100);
                            mHandler.sendEmptyMessage(DOWNLOAD);
                            // End of stream is the only path that triggers installation; a cancel
                            // leaves the loop without DOWNLOAD_FINISH, so a partial file stays on
                            // disk but is never installed.
                            if (numread <= 0) {
                                mHandler.sendEmptyMessage(DOWNLOAD_FINISH);
                                break;
                            }
                            fos.write(buffer, 0, numread);
                        } while (!cancelUpdate);
                    } finally {
                        conn.disconnect();
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Reached after completion, cancel, unmounted storage, or a caught URL or I/O error.
            mDownloadDialog.dismiss();
        }
    }

    /**
     * Opens the downloaded APK in the package installer.
     */
    private void installApk() {
        // Has to produce the same name DownloadApkThread wrote, or the exists check below returns
        // early and nothing is installed.
        String fileName = "inkWord.apk";
        if (MainActivity.appTarget == 2) {
            fileName = "Noosphere.apk";
        } else if (MainActivity.appTarget == 1){
            fileName = "UniqGuru.apk";
        } else if (MainActivity.appTarget == 3){
            fileName = "NoosphereCN.apk";
        } else if (MainActivity.appTarget == 4 || MainActivity.appTarget == 5) {
            fileName = "LshaoTest.apk";
        } else if (MainActivity.appTarget == 10) {
            fileName = "inkwordApp.apk";
        }else if(MainActivity.appTarget == 11){
            fileName = "StudyRoom.apk";
        }else if(MainActivity.appTarget == 12){
            fileName = "QianJun.apk";
        }
        File apkfile = new File(mSavePath, fileName);
        if (!apkfile.exists()) {
            return;
        }
        // A downloaded APK whose signing certificates differ from the running app's is deleted
        // instead of being offered for install.
        if (!hasSameSignature(apkfile)) {
            apkfile.delete();
            return;
        }
        String applicationId = "com.aditya.filebrowser";
        // The content URI authority is this fixed id plus ".provider"; FileProvider.getUriForFile
        // throws IllegalArgumentException when no provider with that authority is configured for
        // the file's directory.
        Uri apkUri = FileProvider.getUriForFile(mainActivity, applicationId + ".provider", apkfile);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK allows starting the installer from this context, and the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        mainActivity.startActivity(intent);
    }

    /**
     * Returns true only when both the archive and the installed package report at least one
     * signature and the two signature sets are equal; comparing as sets ignores order and
     * duplicates, and a failure to read either side yields false.
     */
    private boolean hasSameSignature(File apkfile) {
        PackageManager pm = mainActivity.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(apkfile.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(mainActivity.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns the installed versionCode, or 0 when the app's own package cannot be found.
     */
    private int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
