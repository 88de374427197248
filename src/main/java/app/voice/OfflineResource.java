/*
 * Makes the two offline speech-synthesis model files available as real file paths by copying each
 * from assets/tts into files/tts. The constructor does the first copy and skips files already
 * present, so an instance exists only once both files are in place; reload copies both again over
 * the existing files.
 */
package app.voice;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 离线合成的两个模型文件（文本模型、声学模型）：从 App 的 assets/tts 复制到 App 的 files/tts 下，
 * 引擎按路径读取。
 */
public class OfflineResource {

    /**
     * The same relative path serves as the asset name and as the path under getFilesDir.
     */
    private static final String TEXT_MODEL = "tts/text_model.dat";
    private static final String SPEECH_MODEL = "tts/speech_model.dat";

    private final Context context;
    private final File textModel;
    private final File speechModel;

    public OfflineResource(Context context) throws IOException {
        this.context = context;
        textModel = new File(context.getFilesDir(), TEXT_MODEL);
        speechModel = new File(context.getFilesDir(), SPEECH_MODEL);
        prepare(false);
    }

    public String getTextModel() {
        return textModel.getAbsolutePath();
    }

    public String getSpeechModel() {
        return speechModel.getAbsolutePath();
    }

    /** 重新从 assets 复制两个模型文件，换掉已有的。 */
    public void reload() throws IOException {
        prepare(true);
    }

    private void prepare(boolean again) throws IOException {
        copy(TEXT_MODEL, textModel, again);
        copy(SPEECH_MODEL, speechModel, again);
    }

    private void copy(String asset, File file, boolean again) throws IOException {
        // Existence is the only check; the size or content of an existing file is not compared.
        if (file.exists() && !again) {
            return;
        }
        // Creates files/tts on first use; the result is ignored, and a directory that cannot be
        // made shows up as FileOutputStream throwing.
        file.getParentFile().mkdirs();
        // Both streams close when the block ends, also when a read or write throws;
        // FileOutputStream truncates a file being replaced.
        try (InputStream in = context.getAssets().open(asset); OutputStream out = new FileOutputStream(file)) {
            // read may fill less than the buffer, so only the n bytes read are written each round.
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        }
    }
}
