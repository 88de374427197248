/*
 * Checks that H5DownFileUtils.upZipFile extracts a zip into a folder. It also checks that
 * upZipFile returns false, and leaves nothing on disk, for a zip holding an entry whose name
 * climbs out of that folder.
 */
package com.yz.jdd.webview.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class H5DownFileUtilsTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Builds a zip in the temporary folder whose entries each hold their own name as UTF-8 text,
     * so extracted content can be compared with its path.
     */
    private File zip(String... names) throws Exception {
        File zip = temp.newFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    @Test
    public void upZipFileUnzipsAModuleAndRefusesAZipWithAnEntryOutsideTheFolder() throws Exception {
        File folder = new File(temp.getRoot(), "h5");
        assertTrue(H5DownFileUtils.upZipFile(zip("vuepages/index.html"), folder.getPath() + "/", ""));
        assertEquals("vuepages/index.html", new String(Files.readAllBytes(new File(folder, "vuepages/index.html").toPath()), StandardCharsets.UTF_8));

        // The escaping entry comes second, after a valid one. The two checks below require that
        // neither it nor the earlier entry is left on disk.
        assertFalse(H5DownFileUtils.upZipFile(zip("other/index.html", "../evil.txt"), folder.getPath() + "/", ""));
        assertFalse(new File(temp.getRoot(), "evil.txt").exists());
        assertFalse(new File(folder, "other/index.html").exists());
    }
}
