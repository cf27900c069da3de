package ml.yike.yueyin.yz;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lxj.xpopup.XPopup;
import com.lxj.xpopup.core.BasePopupView;
import com.lxj.xpopup.interfaces.OnCancelListener;
import com.lxj.xpopup.interfaces.OnConfirmListener;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import ml.yike.yueyin.util.MyApplication;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Singleton that loads a remote config and picks either one 助力 entry or the 验证口令 entry. A
 * background loop then keeps re-showing a popup that cannot be dismissed until that entry is
 * marked "ok" in tdTool storage.
 */
public class TdTz {

    private static final String TAG = "TdTz";
    private static volatile TdTz instance;
    private JsonObject configData = null;
    private boolean isLoadConfig = false;
    private boolean isRunning = true;
    private boolean isForeground = true;
    private int runTime = 0;
    private ZlBean zlData = null;
    private int zlIndex = -1;
    private int zlCodeIndex = -1;
    private String zlCode = "";
    public long checkStartTime = 0;
    private String yzTitle = "";
    private String yz_nr = "";
    private String yz_to_Url = "";//口令网址
    private String yz_kls = "";
    private BasePopupView tsPopupView;

    /**
     * Both messages run on the main looper, so popup work never happens on the monitor thread. 999
     * hands over the parsed "data" object, and 1000 asks for the popup.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case 999:
                    configData = (JsonObject) msg.obj;
                    isLoadConfig = true;
                    break;
                case 1000:
                    showYzDialog();
                    break;
            }
        }
    };

    private TdTool tdTool = new TdTool(MyApplication.getContext());
    private boolean isRun = false;

    private TdTz() {
    }

    /**
     * Double-checked locking relies on instance being volatile, so another thread never sees a
     * partly built object.
     */
    public static TdTz getInstance() {
        if (instance == null) {
            synchronized (TdTz.class) {
                if (instance == null) {
                    instance = new TdTz();
                }
            }
        }
        return instance;
    }

    /**
     * isRun makes repeat calls start only one config request and one monitor thread.
     */
    public void startTz() {
        if (isRun) {
            return;
        }
        isRun = true;
        loadData();
        startMonitorThread();
    }

    public void setForeground(boolean foreground) {
        this.isForeground = foreground;
    }

    /**
     * Ticks once per second while isRunning is set. runTime counts only ticks after the config
     * arrived, so startYzTime 30 first prompts on the 31st loaded tick.
     */
    private void startMonitorThread() {
        new Thread(() -> {
            while (isRunning) {
                try {
                    // 每1秒检查一次
                    Thread.sleep(1000);
                    if (!isLoadConfig || configData == null) {
                        continue;
                    }
                    runTime += 1;

                    // 检查跳转时间和条件
                    if (MyApplication.startYzTime > 0 && MyApplication.startYzTime < runTime) {
                        // 检查是否满足跳转条件（验证口令或助力码）
                        if ((zlData != null || !Objects.equals(yzTitle, ""))) {
                            // 检查验证口令是否已完成
                            if (!yzTitle.isEmpty() && tdTool.getValue(yzTitle).equals("ok")) {
                                continue; // 已完成验证，跳过
                            }
                            // 检查助力码是否已完成
                            if (zlData != null) {
                                // The completion key is "zl_" + appName + "_" + zlIndex. It has to
                                // match the key built in threadJxData, or a finished entry is
                                // prompted again.
                                if (tdTool.getValue("zl_" + zlData.appName + "_" + zlIndex).equals("ok")) {
                                    // 已完成助力，跳过
                                    continue;
                                } else if (isForeground && checkStartTime > 0 && zlData != null) {
                                    // 检查是否已达到助力时间要求
                                    long upTime = tdTool.getCurrentTime();
                                    // A missing or unparsable zlTime stays 0, so more than one
                                    // whole second past confirm is enough.
                                    int zlTime = 0;
                                    try {
                                        zlTime = Integer.parseInt(zlData.zlTime);
                                    } catch (Exception e) {
                                    }
                                    // Compares whole elapsed seconds, so zlTime "60" unlocks only
                                    // once at least 61 s have passed since the confirm tap.
                                    if (((int) ((upTime - checkStartTime) / 1000) > zlTime)) {
                                        // 已达到时间要求，自动解锁助力界面
                                        tdTool.setValue("zl_" + zlData.appName + "_" + zlIndex, "ok");
                                        continue;
                                    }
                                }
                            }
                            // 只有在前台时才显示对话框
                            if (isForeground) {
                                // This is sent on every qualifying tick. showYzDialog returns
                                // early while a popup is showing.
                                mHandler.sendEmptyMessage(1000);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt is only logged, and the loop goes on while isRunning is set.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * A failure is only logged. Nothing is loaded and the monitor loop idles.
     */
    private void loadData() {

        Request request = new Request.Builder().url(MyApplication.AppUlr).get().build();
        MyApplication.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e(TAG, "加载配置失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.body() != null) {
                    String json = response.body().string();
                    try {
                        JsonObject backJson = new Gson().fromJson(json, JsonObject.class);
                        // data.config holds a JSON document encoded as a string, which
                        // threadJxData parses again. Any parse error here is swallowed.
                        String config = backJson.get("data").getAsJsonObject().get("config").getAsString();
                        // Parsing runs on the OkHttp callback thread. Only the outer data object
                        // is posted to the main thread.
                        threadJxData(config);
                        Message message = new Message();
                        message.what = 999;
                        message.obj = backJson.get("data").getAsJsonObject();
                        mHandler.sendMessage(message);
                    } catch (Exception e) {
                    }

                }
            }
        });

    }

    /**
     * The config's "zl" field holds a JSON array stored as a string, and the literal "nu11" means
     * no entries. This ends with yzTitle set (zlData stays null) or with zlData set to the chosen
     * entry.
     */
    private void threadJxData(String config) {
        List<ZlBean> zlBeans = new ArrayList<>();
        JsonObject configData = new Gson().fromJson(config, JsonObject.class);
        JsonArray zl = configData.get("zl").getAsString().equals("nu11") ? null : new Gson().fromJson(configData.get("zl").getAsString(), JsonArray.class);
        if (configData.get("zl").getAsString().equals("nu11")) {
            isLoadConfig = false;
            return;
        }
        if (zl != null && zl.size() > 0) {
            for (int i = 0; i < zl.size(); i++) {
                JsonObject obj = zl.get(i).getAsJsonObject();
                ZlBean zlBean = new ZlBean();
                // isOpen defaults to false, so an entry without the flag is dropped.
                if (obj.get("isOpen") != null) {
                    zlBean.isOpen = obj.get("isOpen").getAsBoolean();
                }
                if (!zlBean.isOpen) {
                    continue;
                }
                zlBean.tdType = "";
                if (obj.get("tdType") != null) {
                    zlBean.tdType = obj.get("tdType").getAsString();
                }
                if (obj.get("data") != null) {
                    zlBean.data = obj.get("data").getAsString();
                }
                // zlTitle, zlName and appName are required. If one is missing the exception aborts
                // the whole config.
                zlBean.zlTitle = obj.get("zlTitle").getAsString();
                zlBean.zlName = obj.get("zlName").getAsString();
                if (obj.get("btnText") != null) {
                    zlBean.btnText = obj.get("btnText").getAsString();
                } else {
                    zlBean.btnText = "确定";
                }
                // Both flags share one try, so when isAppInstall is missing, isAppInstall2 stays
                // false too.
                try {
                    zlBean.isAppInstall = obj.get("isAppInstall").getAsBoolean();
                    zlBean.isAppInstall2 = obj.get("isAppInstall2").getAsBoolean();
                } catch (Exception e) {

                }
                // appName may be a comma list. The first name is the default, and with
                // isAppInstall the first installed one wins, e.g. "A,B" with only B installed
                // gives B.
                String appName = obj.get("appName").getAsString();
                String[] split = appName.split(",");
                if (split.length > 0) zlBean.appName = split[0];
                if (zlBean.isAppInstall) {
                    for (int k = 0; k < split.length; k++) {
                        if (tdTool.isInstallAppName(MyApplication.getContext(), split[k])) {
                            zlBean.appName = split[k];
                            break;
                        }
                    }
                }
                //如果未安装，则隐藏
                if (zlBean.isAppInstall2 && !tdTool.isInstallAppName(MyApplication.getContext(), zlBean.appName)) {
                    continue;
                }

                // These share one try, so a missing appUrl also leaves zlTime null (later parsed
                // as 0), zlEndTime null and isRandomCode false.
                try {

                    zlBean.appUrl = obj.get("appUrl").getAsString();
                    zlBean.zlTime = obj.get("zlTime").getAsString();
                    zlBean.zlEndTime = obj.get("zlEndTime").getAsString();
                    zlBean.isRandomCode = obj.get("isRandomCode").getAsBoolean();
                } catch (Exception e) {
                }
                try {
                    zlBean.randomCount = obj.get("randomCount").getAsInt();
                } catch (Exception e) {
                }
                if (obj.get("toUrl") != null) {
                    zlBean.toUrl = obj.get("toUrl").getAsString();
                } else {
                    zlBean.toUrl = "";
                }
                if (obj.get("toUrl2") != null) {
                    zlBean.toUrl2 = obj.get("toUrl2").getAsString();
                } else {
                    zlBean.toUrl2 = "";
                }

                if (obj.get("data") != null) {
                    zlBean.data = obj.get("data").getAsString();
                } else {
                    zlBean.data = "";
                }


                // The name "验证口令" marks the passphrase entry. It fills the yz_ fields and never
                // enters zlBeans, and a later one overwrites an earlier one.
                if (zlBean.appName.equals("验证口令")) {
                    yzTitle = zlBean.zlTitle;
                    yz_to_Url = zlBean.toUrl2;
                    yz_nr = zlBean.zlName;
                    yz_kls = zlBean.data;

                } else {
                    JsonArray zlCodes = obj.get("zlCodes").getAsJsonArray();
                    zlBean.zlCodes = new ArrayList<>();
                    for (int k = 0; k < zlCodes.size(); k++) {
                        zlBean.zlCodes.add(zlCodes.get(k).getAsString());
                    }
                    zlBean.zlMaxCount = new ArrayList<>();
                    zlBean.zlUseCount = new ArrayList<>();
                    // showYzDialog indexes these lists by code position, so they are expected to
                    // be at least as long as zlCodes. A parse error leaves them partly filled.
                    try {
                        JsonArray zlMaxCount = obj.get("zlMaxCount").getAsJsonArray();
                        JsonArray zlUseCount = obj.get("zlUseCount").getAsJsonArray();
                        for (int k = 0; k < zlMaxCount.size(); k++) {
                            zlBean.zlMaxCount.add(zlMaxCount.get(k).getAsInt());
                        }
                        for (int k = 0; k < zlUseCount.size(); k++) {
                            zlBean.zlUseCount.add(zlUseCount.get(k).getAsInt());
                        }
                    } catch (Exception e) {

                    }
                    zlBeans.add(zlBean);
                }
            }
        }
        if (yzTitle.isEmpty() && (zl != null ? zl.size() : 0) == 0) {
            isLoadConfig = false;
            return;
        }
        // Takes the first entry not yet recorded in tdTool storage. It skips entries whose app was
        // installed more than 3600000 ms (one hour) ago, and an install time of 10 or less counts
        // as unknown.
        zlIndex = -1;
        for (int i = 0; i < zlBeans.size(); i++) {
            ZlBean zlBean = zlBeans.get(i);
            if (zlBean.isAppInstall) {
                long nowTime = tdTool.getAppPackNameInstallTime(zlBean.appName);
                //已安装超过一小时的跳过
                if (tdTool.isInstallAppName(MyApplication.getContext(), zlBean.appName) && nowTime > 10 && tdTool.getCurrentTime() - (3600000) > nowTime) {
                    continue;
                }
            }
            // i is the position in the filtered zlBeans list. The same number goes into the
            // completion key and is sent as id to the server.
            if (tdTool.getValue("zl_" + zlBeans.get(i).appName + "_" + i) == "") {
                zlIndex = i;
                break;
            }
        }
        if (zlIndex == -1 && yzTitle.isEmpty()) {
            isLoadConfig = false;
            return;
        }
        // If every entry is done or skipped, the first one is used again.
        if (zlIndex == -1 && !zlBeans.isEmpty()) {
            zlIndex = 0;
        }
        // A passphrase entry takes priority. zlData stays null, so the loop and dialog use yzTitle
        // only.
        if (!yzTitle.isEmpty()) return;
        zlData = zlBeans.get(zlIndex);

    }

    /**
     * A popup is built only when none exists. A popup that exists but is hidden is cleared on one
     * tick and rebuilt on the next tick, about a second later.
     */
    private void showYzDialog() {

        // 检查当前Activity是否可用
        Activity activity = MyApplication.getInstance().getCurrentActivity();
        // The popup needs a live Activity as its host.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }

        if (tsPopupView != null) {
            if (tsPopupView.isShow()) return;
        }
        if (tsPopupView != null) {
            tsPopupView = null;
            return;
        }

        if (yzTitle != "") {
            tsPopupView = new XPopup.Builder(MyApplication.getInstance().getCurrentActivity())
                    .dismissOnBackPressed(false)
                    .dismissOnTouchOutside(false)
                    .autoDismiss(false)
                    .asCustom(new KouLingCustomPopup(MyApplication.getInstance().getCurrentActivity(), tdTool,
                            yzTitle, yz_nr, "取消", "验证", yz_kls));
            tsPopupView.show();


        } else if (zlData != null) {
            boolean isInstall = tdTool.isInstallAppName(MyApplication.getContext(), zlData.appName);
            if (isInstall) {
                // The chosen code is cached in zlCode, so every re-prompt in this process shows
                // the same code.
                if (zlCode.equals("")) {
                    List<String> codes = zlData.zlCodes;
                    List<Integer> useCount = zlData.zlUseCount;
                    List<Integer> maxCount = zlData.zlMaxCount;
                    if (codes != null && codes.size() > 0) {
                        int index = 0;
                        //未勾选随机：取第一个未用满的口令
                        if (codes.size() > 0 && !zlData.isRandomCode) {
                            Log.e("天道", "指定随机3没有勾选");
                            for (int i = 0; i < codes.size(); i++) {
                                if (useCount.get(i) < maxCount.get(i)) {
                                    index = i;
                                    break;
                                }
                            }
                        } else {
                            if (codes.size() > 0 && zlData.isRandomCode) {
                                if (zlData.randomCount == 0) {
                                    Log.e("天道", "指定随机2");
                                    // Tries up to 30 random draws for a code that is not full.
                                    // After 30 misses the last draw is used even if it is full.
                                    for (int i = 0; i < 30; i++) {
                                        index = new Random().nextInt(codes.size());
                                        if (useCount.get(index) < maxCount.get(index)) break;
                                    }
                                } else {
                                    //在前 randomCount 个未用满的口令中随机
                                    List<Integer> indexList = new ArrayList<>();
                                    // With randomCount n, picks evenly among the first n codes
                                    // that are not full. For example, n=2 with code 1 full gives a
                                    // choice between 0 and 2.
                                    for (int i = 0; i < codes.size() && indexList.size() < zlData.randomCount; i++) {
                                        if (useCount.get(i) < maxCount.get(i)) {
                                            indexList.add(i);
                                            Log.e("天道", "指定随机条件" + i);
                                        }
                                    }
                                    if (!indexList.isEmpty()) {
                                        index = indexList.get(new Random().nextInt(indexList.size()));
                                    }
                                    Log.e("天道", "指定随机1" + index);
                                }

                            } else {
                                index = new Random().nextInt(codes.size());
                            }
                        }
                        Log.e("天道", "助力位置" + index);
                        zlCodeIndex = index;
                        zlCode = codes.get(index);
                    }
                }

                // With no code there is no popup, and the loop retries every second.
                if (Objects.equals(zlCode, "")) return;
                tsPopupView = tsTextDialogX2(zlData.appName, zlData.zlName, zlCode, zlData.btnText);
                tsPopupView.show();
            } else {

                // When the app is not installed, the download link is offered instead.
                tsPopupView = tsInstallKZl(zlData.appName, zlData.appUrl, zlData.zlTitle);
                tsPopupView.show();
            }

        }
    }

    /**
     * Codes starting with "http" are shown as a QR popup, and others as text to copy. Both paths
     * zero checkStartTime, so timing starts only from a later user action.
     */
    private BasePopupView tsTextDialogX2(String appName, String zl, String zlCode, String btnText) {
        BasePopupView tss;
        if (zlCode.startsWith("http")) {
            checkStartTime = 0;
            //二维码
            tss = new XPopup.Builder(MyApplication.getInstance().getCurrentActivity()).dismissOnBackPressed(false).dismissOnTouchOutside(false).autoDismiss(false)
                    .asCustom(new RqCustomPopup(MyApplication.getInstance().getCurrentActivity(), TdTz.this, tdTool, appName, zl, "取消", btnText, zlCode));

            // For a QR code, the use is reported when the popup is built, before the user acts.
            upAppTgCount(zlIndex, zlCodeIndex);
            Log.e("天道", "二维码");

        } else {
            //文本
            Log.e("天道", "文字口令");

            checkStartTime = 0;//计时归零
            tss = new XPopup.Builder(MyApplication.getInstance().getCurrentActivity())
                    .dismissOnBackPressed(false).dismissOnTouchOutside(false).autoDismiss(false)
                    .asConfirm("提示", zl, "取消", btnText, new OnConfirmListener() {
                        @Override
                        public void onConfirm() {
                            upAppTgCount(zlIndex, zlCodeIndex);
                            // The first confirm starts the timer. Later confirms only show the
                            // toast and keep the first start time.
                            if (checkStartTime == 0) {
                                checkStartTime = tdTool.getCurrentTime();
                            } else {
                                tdTool.toast("助力成功即可全部解锁");
                            }
                            tdTool.CopyText(zlCode);
                            tdTool.openAppName(appName);
                        }
                    }, new OnCancelListener() {
                        @Override
                        public void onCancel() {
                        }
                    }, false);
        }
        return tss;
    }

    /**
     * Back and outside touches don't dismiss this popup. autoDismiss keeps its default, so the
     * buttons close it.
     */
    private BasePopupView tsInstallKZl(String appName, String appUrl, String zl) {
        return new XPopup.Builder(MyApplication.getInstance().getCurrentActivity())
                .dismissOnBackPressed(false).dismissOnTouchOutside(false)
                .asConfirm("提示", zl, "取消", "下载" + appName, new OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        tdTool.openUrl(appUrl);
                    }
                }, new OnCancelListener() {
                    @Override
                    public void onCancel() {
                    }
                }, false);
    }

    /**
     * The loop ends after its current sleep. isRun stays true, so startTz cannot start it again.
     */
    public void stopMonitor() {
        isRunning = false;
    }

    /**
     * Reports one use of code codeIndex for entry index to appup.php, a URL made by replacing
     * apptg.php in AppUlr. The response and any failure are ignored.
     */
    private void upAppTgCount(int index, int codeIndex) {
        Request request = new Request.Builder()
                .url(MyApplication.AppUlr.replace("apptg.php", "appup.php") + "?id=" + index + "&index=" + codeIndex)
                .get().build();
        MyApplication.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
            }
        });

    }
}
