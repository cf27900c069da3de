/*
 * Groups helpers for the popups: typed reads and writes of the private SharedPreferences file
 * "data", launcher queries that list, find and start apps by package name or display label, and
 * small wrappers for toasts, the clock, the clipboard and whole-file text I/O. Most instance
 * methods use the Context given to the constructor. isInstallApp(Context, String) overwrites that
 * context, so every later call uses the one passed there last. The static file helpers need no
 * instance and signal failure by returning an empty string or false instead of throwing.
 */
package ml.yike.yueyin.yz;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import ml.yike.yueyin.util.MyApplication;

public class TdTool {
    private Context context;

    public TdTool(Context context) {
        this.context = context;
    }

    /**
     * A missing key yields the default passed to getString, so an unset key reads the same as a
     * stored empty string; getIntValue and getLongValue likewise return 0.
     */
    public String getValue(String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        return sharedPreferences.getString(name, "");
    }

    /**
     * apply updates the in-memory map at once and writes to disk in the background, so a getValue
     * right after this in the same process already sees the new value.
     */
    public void setValue(String name, String value) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putString(name, value);
        ed.apply();
    }
    public int getIntValue(String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        return sharedPreferences.getInt(name, 0);
    }
    public void setIntValue(String name, int value) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putInt(name, value);
        ed.apply();
    }
    public long getLongValue(String name) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("data",
                Context.MODE_PRIVATE);
        return sharedPreferences.getLong(name, 0);
    }
    public void setLongValue(String name, long value) {
        SharedPreferences sp = context.getSharedPreferences("data", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sp.edit();
        ed.putLong(name, value);
        ed.apply();
    }


    /**
     * 打开链接
     */
    public void openUrl(String url) {
        try {
            // 确保URL格式正确
            if (url != null && !url.startsWith("http")) {
                url = "https://" + url;
            }

            Uri uri = Uri.parse(url);

            if (uri != null) {
                // 创建Intent并设置为VIEW动作
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);

                // 检查是否有应用可以处理此Intent
                if (intent.resolveActivity(MyApplication.getInstance().getCurrentActivity().getPackageManager()) != null) {
                    MyApplication.getInstance().getCurrentActivity().startActivity(intent);
                } else {
                    Toast.makeText(context, "没有找到可以打开此链接的应用", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, "无效的URL", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, "打开链接时出错: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 获取桌面所有应用的包名list
     */
    public List<String> getAllLauncherIconPackages(){
        List<String> appPackNames = new ArrayList<>();
        Intent mainIntent = new Intent();
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        // MATCH_ALL widens the query beyond default filtering; the list holds one entry per
        // launcher activity, so a package with two launcher entries appears twice.
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(mainIntent,
                PackageManager.MATCH_ALL);
        for (ResolveInfo resolveInfo : resInfo){
            appPackNames.add(resolveInfo.activityInfo.packageName);
        }
        return appPackNames;
    }

    /**
     * 获取桌面所有应用的名称list
     */
    public List<String> getAllLauncherNames(){
        List<String> appPackNames = new ArrayList<>();
        Intent mainIntent = new Intent();
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(mainIntent,
                PackageManager.MATCH_ALL);
        for (ResolveInfo resolveInfo : resInfo){
            // Uses the application label, not the activity label, so several launcher entries of
            // one app repeat the same name.
            appPackNames.add(context.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString());
        }
        return appPackNames;
    }

    /**
     * 判断app 是否已安装
     *
     * @param appPackName app包名
     * @return boolean
     */
    public Boolean isInstallApp(String appPackName) {
        // Only apps with a launcher entry are found, so an installed package without one reports
        // false.
        Intent mainIntent = new Intent();
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(mainIntent,
                PackageManager.MATCH_ALL);
        for (ResolveInfo resolveInfo : resInfo) {
            if (resolveInfo.activityInfo.packageName.equals(appPackName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 判断app 是否已安装
     *
     * @param appPackName app包名
     * @return boolean
     */
    public Boolean isInstallApp(Context context,String appPackName) {
        // Replaces the instance context, so later calls on this TdTool use this context instead of
        // the constructor's.
        this.context = context;
        Intent mainIntent = new Intent();
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resInfo = context.getPackageManager().queryIntentActivities(mainIntent,
                PackageManager.MATCH_ALL);
        for (ResolveInfo resolveInfo : resInfo) {
            if (resolveInfo.activityInfo.packageName.equals(appPackName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 判断app 名称 是否已安装
     *
     * @param appName app 名称
     * @return boolean
     */
    public boolean isInstallAppName(Context context,String appName) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> resolveInfos;

        // 根据Android版本进行适配
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13 (API 33) 及以上版本
            PackageManager.ResolveInfoFlags flags = PackageManager.ResolveInfoFlags.of(0);
            resolveInfos = packageManager.queryIntentActivities(intent, flags);
        } else {
            // Android 13 (API 33) 以下版本
            resolveInfos = packageManager.queryIntentActivities(intent, 0);
        }

        for (ResolveInfo resolveInfo : resolveInfos) {
            // loadLabel gives the activity's label and falls back to the application label, while
            // openAppName compares getApplicationLabel, so an app whose launcher activity has its
            // own label can match here and not there.
            CharSequence label = resolveInfo.loadLabel(packageManager);
            if (label != null && label.toString().equals(appName)) {
                return true;
            }
        }
        return false;
    }


    /**
     * 打开app（根据包名）
     *
     * @param appPackName app包名
     */
    public void openAppPackName(String appPackName) {
        Intent mainIntent = new Intent();
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resInfo =
                context.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);
        for (ResolveInfo resolveInfo : resInfo) {
            if (resolveInfo.activityInfo.packageName.equals(appPackName)) {
                // Starts the package's default launch intent rather than the matched activity; the
                // loop stops at the first match, and if nothing matches it does nothing.
                Intent intent =
                        context.getPackageManager().getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                context.startActivity(intent);
                break;
            }
        }
    }
    //获取安装app的时间
    public long getAppPackNameInstallTime(String appName){
        // The argument is a display label, not a package name: the first launcher entry whose
        // label equals it gives firstInstallTime in milliseconds since the epoch, and if no label
        // matches or every lookup fails, the method returns -1.
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        int flags = 0;
        // MATCH_ALL only exists from API 23, so older versions query with flags 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            flags = flags|PackageManager.MATCH_ALL;
        }

        List<ResolveInfo> resInfo=context.getPackageManager().queryIntentActivities(mainIntent, flags);
        for (ResolveInfo resolveInfo : resInfo) {
            PackageManager pm = context.getPackageManager();
            CharSequence label = resolveInfo.loadLabel(pm);
            if(label.toString().equals(appName)){
                try {
                    PackageInfo packinfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, PackageManager.GET_META_DATA);
                    return  packinfo.firstInstallTime;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
        return  -1;
    }

    /**
     * 打开app（根据名称）
     *
     * @param appName app名称
     */
    public void openAppName(String appName) {
        Intent mainIntent = new Intent();
        mainIntent.setAction("android.intent.action.MAIN");
        mainIntent.addCategory("android.intent.category.LAUNCHER");
        List<ResolveInfo> resInfo =
                context.getPackageManager().queryIntentActivities(mainIntent, PackageManager.MATCH_ALL);

        for (ResolveInfo resolveInfo : resInfo) {
            // An exact comparison, in which case and spaces must also match.
            if (context.getPackageManager().getApplicationLabel(resolveInfo.activityInfo.applicationInfo).toString().equals(appName)) {
                Intent intent =
                        context.getPackageManager().getLaunchIntentForPackage(resolveInfo.activityInfo.packageName);
                context.startActivity(intent);
                break;
            }
        }

    }

    /**
     * Toast提示
     */
    public void toast(String text){
        Toast.makeText(context,text,Toast.LENGTH_SHORT).show();
    }
    /**
     * 获取当前时间
     * */
    public long getCurrentTime(){
        // Wall-clock milliseconds, so stored values shift if the device clock is changed.
        return System.currentTimeMillis();
    }

    /**
     * 复制内容到剪贴板
     * */
    public void CopyText(String copyStr){
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // Puts plain text on the clipboard through the older setText call, replacing what was
        // there.
        cmb.setText(copyStr);
    }


    /**
     * Built once, when the class loads, from the root of external storage.
     */
    public static String mp3DataPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/tdMP3.log";


    /***
     * 从本地读取TXT内容
     */
    public static String readTxt(String path){
        String str = "";
        try{
            File file = new File(path);
            if (file.exists()){
                FileReader fr = new FileReader(file
                        .getAbsoluteFile());
                //Creating Buffered bufferedreader object
                BufferedReader br = new BufferedReader(fr);
                StringBuffer sb = new StringBuffer();
                String temp = null;
                while( (temp = br.readLine()) != null){
                    // Each line gets "\n" appended, so a file holding "a\nb" without a final
                    // newline reads back as "a\nb\n".
                    sb.append(temp + "\n");
                }
                //Closing bufferedreader object
                br.close();
                str = sb.toString();
            }
        }catch(Exception e){
            // str is only assigned after the loop finishes, so any read error returns "" and drops
            // lines already read.
            return str;
        }

        return str;
    }
    
    /***
     * 把数据写入TXT本文中; false when the write failed
     */
    public static boolean writeTxt(String path,String txt){
        try{
            File file = new File(path);
            if(!file.exists()){
                // createNewFile throws if the parent directory does not exist, which lands in the
                // catch and returns false.
                file.createNewFile();
            }
            if (file.exists()){
                // Without the append flag FileWriter truncates the file, so afterwards it holds
                // exactly txt.
                FileWriter fw = new FileWriter(file
                        .getAbsoluteFile());
                fw.write(txt);
                fw.flush();
                fw.close();
                return true;
            }
        }catch(Exception e){
        }
        return false;
    }
}
