/*
 * Runs one local network search on the IntentService worker thread and parses the comma-separated
 * result into mac/ip pairs. It then matches the pairs against the application's global module
 * list. A matched module gets the new ip and is reconnected on port 56800 when it is not operable
 * or not marked LOCAL. After that, if it is executable, LOCAL_SOCKET_BUILD_SUCCESS is broadcast
 * with its mac. Every matched module ends marked LOCAL, and unmatched modules are left as they
 * were.
 */
package com.galdarix.internet.smartairV1.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galdarix.internet.smartairV1.app.AppContext;
import com.galdarix.internet.smartairV1.app.bean.DevFlag;
import com.galdarix.internet.smartairV1.app.bean.Module;
import com.galdarix.internet.smartairV1.jni.uwtSdk;
import com.itotem.loghandler.Log;

import java.util.ArrayList;

/**
 * 本地局域网内搜索设备，并与已知模块对比，建立本地连接
 * <p/>
 */
public class LocalSearchSocketService extends IntentService {

    private static final String TAG = "LocalSearchSocketService";
    private AppContext app;

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before onHandleIntent, so app is set by the time compareAndSetLocal reads
        // the module list.
        app = (AppContext) getApplication();
    }

    public LocalSearchSocketService() {
        super("LocalSearchSocketService");
    }

    public LocalSearchSocketService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Begin local air search");
        uwtSdk sdk = new uwtSdk(0,
                "01c12002400081034080000000100000", 1, 0,
                1);
        String searchRet = sdk.search_dev(3);

        // 解析返回的list
        ArrayList<DevFlag> devFlagList = parseLocalDevList(searchRet);
        // 与已知模块对比，设置本地连接
        compareAndSetLocal(devFlagList);
        stopSelf();
    }

    /**
     * 对搜索的结果进行解析对比
     *
     * @param devFlagList
     */
    private synchronized void compareAndSetLocal(
            ArrayList<DevFlag> devFlagList) {
        Log.i(TAG, "compareAndSetLocal method is called with DevFlags: "
                + devFlagList);
        if (devFlagList != null) {
            int gSize = app.gloableModuleList.size();
            for (int i = 0; i < gSize; i++) {
                Module module = app.gloableModuleList.get(i);
                for (DevFlag devFlag : devFlagList) {
                    // Macs are compared with equals, so they must match the module's exact form;
                    // break keeps only the first matching entry.
                    if (devFlag.mac.equals(module.mac)) {
                        module.ip = devFlag.ip;
                        // 如果模块不可操作或连接方式不是本地，则重新建立本地连接，并置为LOCAL
                        // 如果连接没有改变，则无需重新建立
                        if ((!module.isCanOper())
                                || (module.clientConnectedStatus != Module.ClientConnectedStatus.LOCAL)) {
                            module.connect(devFlag.ip, 56800);
                            if (module.isExecutable()) {
                                Intent intent = new Intent();
                                intent.setAction("com.galdarix.internet.smartairV1.action.LOCAL_SOCKET_BUILD_SUCCESS");
                                intent.putExtra("mac", module.mac);
                                LocalBroadcastManager.getInstance(app)
                                        .sendBroadcast(intent);
                                Log.i(TAG, "本地广播发送出去了。。。。。。。。。。。");
                            }
                        }
                        // This is set even when no reconnect was needed, so a later search skips
                        // connecting while the module stays operable.
                        module.clientConnectedStatus = Module.ClientConnectedStatus.LOCAL;
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param searchRet 逗号分隔，首项为"ERROR_OK"时有效；每5项为一组，
     *                  第i组的mac位于下标i*5+3，ip位于下标i*5+4
     */
    protected ArrayList<DevFlag> parseLocalDevList(String searchRet) {
        ArrayList<DevFlag> dev_list = new ArrayList<DevFlag>();
        if (TextUtils.isEmpty(searchRet)) {
            return dev_list;
        }
        String[] split = searchRet.split(",");
        int len = split.length;
        // A string of only commas, such as ",", splits to an empty array; this check stops it
        // before split[0] is read.
        if (len <= 0) {
            return dev_list;
        }
        if ("ERROR_OK".equals(split[0])) {
            // Fields are taken in groups of five starting at index 0. For example, len 10 gives
            // two devices, with macs at 3 and 8 and ips at 4 and 9. A partial trailing group is
            // ignored, and a first field other than ERROR_OK yields an empty list.
            for (int i = 0; i < len / 5; i++) {
                DevFlag df = new DevFlag();
                df.ip = split[i * 5 + 4];
                df.mac = split[i * 5 + 3];
                dev_list.add(df);
            }
        }
        return dev_list;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "Local search service has been destroyed");
    }

}
