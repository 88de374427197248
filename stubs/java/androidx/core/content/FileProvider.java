/*
 * The androidx FileProvider takes its roots and their names from the provider's XML paths
 * meta-data; this stub always uses the five fixed roots in ROOT_NAMES. The stub also skips the
 * library's attach-time check that the provider is not exported and grants URI permissions.
 */
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;

/**
 * 替身（stand-in）：androidx 的 FileProvider 的一个小实现（androidx 不在 Maven Central 上）。
 * getUriForFile 把文件写成 content://authority/根名/相对路径，根是应用的 files、cache 目录、外部存储 external、
 * 外部存储的图片目录 pictures 和应用的外部文件目录 external_files（先找到的为准）；
 * 清单里声明的这个 provider（authority com.yz.jdd.provider）按这样的地址把文件交给别的应用。
 */
public class FileProvider extends ContentProvider {

    private static final String[] COLUMNS = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    private static final String[] ROOT_NAMES = {"files", "cache", "external", "pictures", "external_files"};

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path = canonical(file);
        File[] roots = roots(context);
        for (int i = 0; i < roots.length; i++) {
            String root = canonical(roots[i]);
            if (path.startsWith(root + "/")) {
                return new Uri.Builder().scheme("content").authority(authority)
                        .path("/" + ROOT_NAMES[i] + path.substring(root.length())).build();
            }
        }
        throw new IllegalArgumentException("不在可共享的目录下：" + path);
    }

    private static File[] roots(Context context) {
        return new File[]{context.getFilesDir(), context.getCacheDir(), Environment.getExternalStorageDirectory(),
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), context.getExternalFilesDir(null)};
    }

    private static String canonical(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** content 地址所指的文件：第一段是根名，其余是相对路径。 */
    private File fileOf(Uri uri) {
        String name = uri.getPathSegments().get(0);
        int root = Arrays.asList(ROOT_NAMES).indexOf(name);
        if (root < 0) {
            throw new IllegalArgumentException("没有这个根：" + uri);
        }
        return new File(roots(getContext())[root], uri.getPath().substring(name.length() + 2));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        File file = fileOf(uri);
        String[] columns = projection != null ? projection : COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(columns[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = fileOf(uri).getName();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase());
        return type != null ? type : "application/octet-stream";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("不能插入");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("不能更新");
    }

    /**
     * This stub's delete throws, whereas the library's FileProvider deletes the file and returns 1
     * if it was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("不能删除");
    }
}
