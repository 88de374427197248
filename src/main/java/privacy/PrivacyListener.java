/*
 * Receives the privacy dialog's choice; each button tap calls exactly one of the two methods.
 */
package privacy;

/**
 * 隐私政策弹窗的选择。
 */
public interface PrivacyListener {

    void onAgree();

    void onDisagree();
}
