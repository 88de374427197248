/*
 * Reads a named text file from the app's assets into a String, decoding it as UTF-8.
 */
package privacy;

import com.yz.jdd.base.MyApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import util.LogUtil;

/**
 * 应用 assets 中的协议文本：load("policy") 读 assets/policy.txt。
 */
public final class PrivacyContent {

    private PrivacyContent() {
    }

    public static String load(String name) {
        try (InputStream in = MyApplication.application.getAssets().open(name + ".txt")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1, so a file of any length is read
            // whole.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LogUtil.e("PrivacyContent: " + e);
            return "";
        }
    }
}
