package presenters;

import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;
import com.yz.jdd.network.request.Request_shopList;
import com.yz.jdd.network.request.Request_userSwitchSetting;
import com.yz.jdd.network.response.Response_AppVoiceSet;

import contract.SettingsView;
import mvp.BasePresenter;

/**
 * Loads the voice broadcast settings from the server into the settings screen. Each change is sent to the server
 * and the settings are then loaded again. The loading dialog shows while a call is on its way; a refusal shows the
 * server's message.
 */
public class SettingsPresenter implements BasePresenter {

    private final SettingsView view;

    public SettingsPresenter(SettingsView view) {
        this.view = view;
    }

    public void loadSettings() {
        view.showLoading();
        RequestSender.getAppVoiceSet(new Answer() {
            @Override
            public void onSuccess(Response_Base response) {
                view.hidenLoading();
                view.showView((Response_AppVoiceSet) response.getResultObject());
            }
        });
    }

    public void updateUserSwitchSetting(Request_userSwitchSetting userSwitchSetting) {
        view.showLoading();
        RequestSender.send(userSwitchSetting, new Reload());
    }

    /** cancelOrderStatus "1" turns the order-cancel announcement on, "0" off. */
    public void updateCancelOrderSwitch(String cancelOrderStatus) {
        view.showLoading();
        RequestSender.updateCancelOrderSwitch(cancelOrderStatus, new Reload());
    }

    public void updateShopList(Request_shopList shopList) {
        view.showLoading();
        RequestSender.send(shopList, new Reload());
    }

    /** A refused call, or a session the server doesn't know: the loading ends with the message. */
    private abstract class Answer implements ResponseCallback {
        @Override
        public void onFail(Response_Base response) {
            view.hidenLoading();
            view.showToast(response.getMsg());
        }

        @Override
        public void onNeedLogin(String msg) {
            view.hidenLoading();
            view.showToast(msg);
        }
    }

    /** The server took the change: the settings are loaded again. */
    private class Reload extends Answer {
        @Override
        public void onSuccess(Response_Base response) {
            view.hidenLoading();
            loadSettings();
        }
    }
}
