/*
 * Holds the app's UI strings in a static JSONObject keyed by names such as "updateMessage", built
 * lazily and chosen by MainActivity.appTarget. On the first getValue call the saved "lang" entry
 * is read from the "LshaoCookie" preferences, defaulted through isZh and setDefaultLanguage when
 * empty, and passed to refreshLanguageJson, which fills the table. Later calls reuse that table
 * until refreshLanguageJson runs again. The static languageName is shared by all three methods,
 * and MainActivity.mainActivity has to be set before the first lookup.
 */
package cn.lanrevik.util;

import android.content.Context;
import android.content.SharedPreferences;

import cn.lanrevik.lshaoapp.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class LanguageManager {
    /**
     * Null until first built; getValue treats null as the signal to build it.
     */
    public static JSONObject languageJson;
    /**
     * Starts as zh-CN, so setDefaultLanguage("zh-CN") does nothing until another language has been
     * set.
     */
    public static String languageName = "zh-CN";

    /**
     * Persists only when the name differs from languageName, and commit writes synchronously; it
     * does not rebuild languageJson, so strings keep their old language until refreshLanguageJson
     * is called.
     */
    public static void setDefaultLanguage(String name){
        if(!languageName.equals(name)){
            SharedPreferences cache = MainActivity.mainActivity.getSharedPreferences("LshaoCookie", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = cache.edit();
            editor.putString("lang",name);
            editor.commit();
            languageName = name;
        }
    }
    public static void refreshLanguageJson(String lang){
        try {
            languageName = lang;
            // Only zh-CN, en-US and ms-MY pass; null or any other value is replaced by the isZh
            // default.
            if(languageName == null || !(languageName.equals("zh-CN") || languageName.equals("en-US") || languageName.equals("ms-MY"))){
                if(isZh()){
                    languageName = "zh-CN";
                }else{
                    languageName = "en-US";
                }
            }

            // The app target finally decides the language.
            if(MainActivity.appTarget == 0 ||
                    MainActivity.appTarget == 3 ||
                    MainActivity.appTarget == 11 ||
                    MainActivity.appTarget == 12 ||
                    MainActivity.appTarget == 4 ||
                    MainActivity.appTarget == 10 ){
                languageName = "zh-CN";
            } else {
                languageName = "en-US";
            }
            // Targets without a branch below, such as 0, 10 and 11, keep inkWord; for example
            // target 2 ends as en-US with serverName Noosphere, so androidConnectionAlert becomes
            // "Connecting to Noosphere server".
            String appName = "inkWord";
            String serverName = "inkWord";
            if(MainActivity.appTarget == 1){
                appName = "Uniqguru";
                serverName = "Uniqguru";
            }else if(MainActivity.appTarget == 2){
                appName = "Noosphere";
                serverName = "Noosphere";
            }else if(MainActivity.appTarget == 3){
                appName = "NoosphereCN";
                serverName = "NoosphereCN";
            }else if(MainActivity.appTarget == 4){
                appName = "老师好Test";
                serverName = "老师好Test";
            }else if(MainActivity.appTarget == 5){
                appName = "老师好Test1";
                serverName = "老师好Test1";
            }else if(MainActivity.appTarget == 12){
                appName = "千骏自习室";
                serverName = "千骏自习室";
            }
            // A fresh object replaces the old one, so keys from a previous language never linger.
            languageJson = new JSONObject();
            // If a put throws, the exception is swallowed and the table keeps only the keys added
            // before it.
            if(languageName.equals("zh-CN")){
                languageJson.put("androidConnectionAlert","正在连接到" + appName);
                languageJson.put("androidConnectionError","连接" + appName + "失败，请确认网络状态是否连接，5秒后重新连接");
                languageJson.put("androidServerTitle","服务器选择");
                languageJson.put("androidServerRefresh","刷新");
                languageJson.put("androidExit","退出");
                languageJson.put("androidExitToast","再按一次退出程序");
                languageJson.put("updateMessage","发现新版本，立即下载更新吗？");
                languageJson.put("updateButton","更新");
                languageJson.put("updateCancel","取消");
                languageJson.put("updateAndroidHint","正在更新...");
                languageJson.put("permissionHint","没有录音权限，请检查App权限之后再使用此功能!");
                languageJson.put("uploading","正在上传");
                languageJson.put("uploadSuccess","上传成功！");
                languageJson.put("uploadFailure","上传失败！");
                languageJson.put("recordSuccess","录屏成功，视频文件已保存在：");
            }else if(languageName.equals("en-US")){
                languageJson.put("androidConnectionAlert","Connecting to " + serverName + " server");
                languageJson.put("androidConnectionError","Failed to connect " + serverName + " server, retry 5 seconds later.");
                languageJson.put("androidServerTitle","Server options");
                languageJson.put("androidServerRefresh","Refresh");
                languageJson.put("androidExit","Exit");
                languageJson.put("androidExitToast","Press again to exit application");
                languageJson.put("updateMessage","New update found, do you wish to update?");
                languageJson.put("updateButton","Update");
                languageJson.put("updateCancel","Cancel");
                languageJson.put("updateAndroidHint","Updating…");
                languageJson.put("permissionHint","No recording permission, please check the App permission again!");
                languageJson.put("uploading","Uploading");
                languageJson.put("uploadSuccess","Upload successfully!");
                languageJson.put("uploadFailure","Failed to upload!");
                languageJson.put("recordSuccess","Recording successfully, video stored at: ");
            }else if(languageName.equals("ms-MY")){
                languageJson.put("androidConnectionAlert","Menyambung ke server " + serverName);
                languageJson.put("androidConnectionError","Gagal menyambung server " + serverName + ", sila semak sambungan rangkaian dan cuba lagi 5 saat kemudian.");
                languageJson.put("androidServerTitle","服务器选择");
                languageJson.put("androidServerRefresh","Muat Semula");
                languageJson.put("androidExit","Keluar");
                languageJson.put("androidExitToast","Tekan sekali lagi untuk keluar dari aplikasi");
                languageJson.put("updateMessage","Kemas kini baru dijumpai, adakah anda ingin mengemas kini?");
                languageJson.put("updateButton","Kemas Kini");
                languageJson.put("updateCancel","Batal");
                languageJson.put("updateAndroidHint","Mengemas Kini...");
                languageJson.put("permissionHint","Tidak mempunyai kebenaran rakaman, sila semak semula kebenaran App!");
                languageJson.put("uploading","Memuat Naik");
                languageJson.put("uploadSuccess","Muat naik berjaya!");
                languageJson.put("uploadFailure","Gagal memuat naik!");
                languageJson.put("recordSuccess","Rakaman berjaya, video disimpan dalam: ");
            }
        }catch (JSONException e){

        }
    }

    public static String getValue(String key){
        try {
            // First call only: this path needs MainActivity.mainActivity to be non-null.
            if(languageJson == null){
                SharedPreferences cache = MainActivity.mainActivity.getSharedPreferences("LshaoCookie", Context.MODE_PRIVATE);
                String lang = cache.getString("lang","");
                // A missing or empty entry gets the appTarget-based default, which
                // setDefaultLanguage saves only when it differs from languageName.
                if(lang == null || lang.isEmpty()){
                    if(isZh()){
                        lang = "zh-CN";
                    }else{
                        lang = "en-US";
                    }
                    setDefaultLanguage(lang);
                }
                refreshLanguageJson(lang);
            }
            if(languageJson != null){
                if(languageJson.has(key)){
                    return languageJson.getString(key);
                }
            }
        }catch (JSONException e){

        }
        // Unknown keys, or a table that lacks the key, yield an empty string rather than null.
        return "";
    }

    /**
     * True for targets 0, 1, 4, 5, 10, 11 and 12; it only picks a fallback language before
     * refreshLanguageJson's target rule applies, so target 1 counts as Chinese here but ends as
     * en-US there.
     */
    public static boolean isZh(){
        return MainActivity.appTarget == 0 ||
                MainActivity.appTarget == 1 ||
                MainActivity.appTarget == 4 ||
                MainActivity.appTarget == 5 ||
                MainActivity.appTarget == 10 ||
                MainActivity.appTarget == 11 ||
                MainActivity.appTarget == 12 ;
    }
}
