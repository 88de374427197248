package contract;

import com.yz.jdd.network.response.Response_AppVoiceSet;
import com.yz.jdd.network.response.Response_UserSwitchSetting;

/**
 * The voice broadcast settings screen, as presenters.SettingsPresenter drives it.
 */
public interface SettingsView {
    void showLoading();

    void hidenLoading();

    /** The settings loaded from the server. */
    void showView(Response_AppVoiceSet appVoiceSet);

    void showUserSwitchSetting(String userSwitchSettingType, Response_UserSwitchSetting userSwitchSetting);

    /** "1": the order-cancel announcement is on. */
    void showCancelOrderView(String cancelOrderStatus);

    void showToast(String msg);
}
