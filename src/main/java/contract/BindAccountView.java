package contract;

/**
 * The bind account screen, as presenter.BindAccountPresenter drives it.
 */
public interface BindAccountView {
    void close();

    String getPhoneNum();

    /** The verify code button counts down, disabled, then is enabled again. */
    void startTimer();

    void disableVerifyCode();

    void enableVerifyCode();

    String getVerifyCode();

    /** Opens the main screen. */
    void setH5WebActivity();

    void showToast(String msg);
}
