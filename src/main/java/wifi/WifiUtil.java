/*
 * Looks up the Wi-Fi service, treating a missing service as disabled or as having no results, and
 * reduces scan results to one entry per network name.
 */
package wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 附近 Wi-Fi 的查询，给配网页面用。
 */
public final class WifiUtil {

    private WifiUtil() {
    }

    public static WifiManager getWifiManager(Context context) {
        // Uses the application context, so the manager is not tied to an Activity.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager manager = getWifiManager(context);
        return manager != null && manager.isWifiEnabled();
    }

    /** 最近一次扫描到的 Wi-Fi。 */
    public static List<ScanResult> getScanResults(WifiManager manager) {
        return manager == null ? null : manager.getScanResults();
    }

    /** 去掉名称为空的，同名的只留信号最强的一个，保持首次出现的顺序。 */
    public static List<ScanResult> filterScanResults(List<ScanResult> results) {
        if (results == null) {
            return null;
        }
        // The LinkedHashMap keeps each SSID at the place it first appeared, and put on an existing
        // key replaces the value without moving it. E.g. A at -70, B at -60, A at -50 gives A at
        // -50 then B, since a higher level is a stronger signal.
        Map<String, ScanResult> strongest = new LinkedHashMap<>();
        for (ScanResult result : results) {
            if (TextUtils.isEmpty(result.SSID)) {
                continue;
            }
            ScanResult known = strongest.get(result.SSID);
            if (known == null || result.level > known.level) {
                strongest.put(result.SSID, result);
            }
        }
        return new ArrayList<>(strongest.values());
    }
}
