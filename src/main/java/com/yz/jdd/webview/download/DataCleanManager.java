/*
 * Wipes the app's local data: the cache and files trees, both H5 folders, every database, and
 * every SharedPreferences file found on disk plus PrefUtil's own. Preferences are cleared through
 * the editor instead of deleting their XML, so instances already held in memory also end empty.
 */
package com.yz.jdd.webview.download;

import android.content.Context;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import util.PrefUtil;

/**
 * 清除应用数据：缓存、files（含 H5 模块）、数据库和全部 SharedPreferences。
 * 设置项经 SharedPreferences 自己清空（内存里的也清掉），调用者随后写入的设置就是仅有的设置。
 */
public final class DataCleanManager {

    private DataCleanManager() {
    }

    public static void cleanApplicationData(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getFilesDir());
        deleteContents(new File(H5DownFileUtils._ZIP_FOLDERPATH));
        deleteContents(new File(H5DownFileUtils._UPZIP_FOLDERPATH));
        for (String database : context.databaseList()) {
            context.deleteDatabase(database);
        }
        Set<String> prefs = new HashSet<>();
        prefs.add(PrefUtil.PREF_NAME);
        // Pref names come from the XML files in shared_prefs with the .xml suffix cut off; the set
        // drops a second copy of PrefUtil.PREF_NAME.
        String[] files = new File(context.getApplicationInfo().dataDir, "shared_prefs").list();
        if (files != null) {
            for (String file : files) {
                if (file.endsWith(".xml")) {
                    prefs.add(file.substring(0, file.length() - 4));
                }
            }
        }
        for (String pref : prefs) {
            context.getSharedPreferences(pref, Context.MODE_PRIVATE).edit().clear().commit();
        }
    }

    /**
     * Depth-first: each child's contents go before the child itself, and the folder passed in is
     * kept.
     */
    private static void deleteContents(File folder) {
        File[] files = folder == null ? null : folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            deleteContents(file);
            file.delete();
        }
    }
}
