package scanner;

import com.google.zxing.Result;

/**
 * 扫码结果回调，均在主线程调用
 */
public interface ScanCallback {

    /**
     * 解出的第一个码；之后不再解码，直到 restart
     */
    void onResult(Result result);

    /**
     * 相机无法打开
     */
    void onFailed();
}
