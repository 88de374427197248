package smartconfig;

import android.content.Context;

/**
 * 替身（stand-in）：设备配网 SDK（把 Wi-Fi 名称和密码交给附近的设备）。这里没有设备：
 * 只记下收到的 Wi-Fi 名称、密码和是否正在配网，不往网络上发任何数据。
 */
public class SmartConfig {

    private String ssid;
    private String password;
    private boolean running;

    public SmartConfig(Context context) {
    }

    public void start(String ssid, String password) {
        this.ssid = ssid;
        this.password = password;
        running = true;
    }

    public void stop() {
        running = false;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public boolean isRunning() {
        return running;
    }
}
