package contract;

import com.yz.jdd.module.launch.model.AppVersion;
import com.yz.jdd.module.launch.model.H5Module;

import java.util.List;

/**
 * The launch screen, as presenter.LaunchPresenter drives it.
 */
public interface LaunchView {
    /** Downloads the modules, checks and unzips them, stores their versions, then calls LaunchPresenter.onH5Unzipped. */
    void downLoadH5Model(List<H5Module> models);

    String getLat();

    String getLon();

    String getNetWorkType();

    String getSysVersion();

    String getDeviceModel();

    void setAppVersion(AppVersion appVersion, String handUp);

    /** A failed launch request; its retry calls LaunchPresenter.proceed. */
    void showErrorDialog(String msg);

    /** The loading shown while the launch waits for a network connection. */
    void showLoading(String msg);

    /** A newer version: its prompt when forced or due, else on to the main screen (autoLogin "true") or login. */
    void showVersionUpdate(AppVersion appVersion, String apkUrl, String autoLogin);

    void startLoginActivity();

    void startMainActivity();

    String getGUID();

    void close();

    String getAppVersion();

    String getIMEI();

    /** Unpacks the H5 modules that ship in the app's assets. */
    void copyAssert();
}
