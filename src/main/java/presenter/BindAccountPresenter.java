/*
 * Drives the bind-account screen. The view supplies the phone number and the code, and
 * RequestSender carries both calls. The shared Answer base turns any refusal or login demand into
 * a toast. init must run before bindAccount, because the Alipay user id that bindAccount sends is
 * set only there.
 */
package presenter;

import com.yz.jdd.base.MyApplication;
import com.yz.jdd.base.entity.Response_Base;
import com.yz.jdd.network.RequestSender;
import com.yz.jdd.network.ResponseCallback;

import contract.BindAccountView;
import mvp.BasePresenter;
import util.PrefUtil;

/**
 * 绑定账号：把手机号（凭短信验证码）绑定到支付宝用户 aliUserId。绑定后服务端给的会话存为 pref "sessionId"，进入首页；
 * 失败时提示服务端的消息。
 */
public class BindAccountPresenter implements BasePresenter {

    private final BindAccountView view;
    /**
     * Set only by init; bindAccount sends whatever init stored, or null if init never ran.
     */
    private String aliUserId;

    public BindAccountPresenter(BindAccountView view) {
        this.view = view;
    }

    public void init(String aliUserId) {
        this.aliUserId = aliUserId;
    }

    /** The server texts a code to the phone; the button counts down meanwhile. */
    public void requestVerifyCode() {
        // The button is disabled before the call so a second tap can't send another request. Only
        // a failure enables it again; on success the timer takes it over.
        view.disableVerifyCode();
        RequestSender.sendVerifyCode(view.getPhoneNum(), new Answer() {
            @Override
            public void onSuccess(Response_Base response) {
                view.startTimer();
            }

            @Override
            public void onFail(Response_Base response) {
                view.enableVerifyCode();
                view.showToast(response.getMsg());
            }
        });
    }

    public void bindAccount() {
        RequestSender.bindAccount(aliUserId, view.getPhoneNum(), view.getVerifyCode(), new Answer() {
            @Override
            public void onSuccess(Response_Base response) {
                // The result object is cast to String and stored before the screen switches and
                // closes.
                PrefUtil.putString(MyApplication.application, "sessionId", (String) response.getResultObject());
                view.setH5WebActivity();
                view.close();
            }
        });
    }

    /**
     * Subclasses supply only onSuccess. A failure or a login prompt just shows the message and
     * leaves the view as it is.
     */
    private abstract class Answer implements ResponseCallback {
        @Override
        public void onFail(Response_Base response) {
            view.showToast(response.getMsg());
        }

        @Override
        public void onNeedLogin(String msg) {
            view.showToast(msg);
        }
    }
}
