package jp.co.weltalin.android.ycommonwidget.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * <PRE>
 * ダウンロードしたファイルの読み書きまで含みます
 * </PRE>
 */
public class YDownloadFileUtils {
    /**
     * Default subdirectory name. getStorageDir puts it between two slashes under the storage root,
     * giving <root>/download/.
     */
    private String mExternalDir = "download";
    private String mInternalDir = "download";
    private Context mContext;

    public YDownloadFileUtils(Context context) {
        mContext = context;
    }

    /**
     * Names are joined as root + "/" + name + "/". Passing "img" for intDir gives <filesDir>/img/.
     */
    public YDownloadFileUtils(Context context, String extDir, String intDir) {
        mContext = context;
        mExternalDir = extDir;
        mInternalDir = intDir;
    }

    /**
     * <PRE>
     * 外部ストレージが利用可能か確認します
     * </PRE>
     *
     * @return true:利用可能 false:利用不可
     */
    public static boolean isExternalAvailable() {
        // Only a read-write mount counts as available. MEDIA_MOUNTED_READ_ONLY and every other
        // state return false.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // 読み込みのみ可能
            return false;
        } else {
            // できない
            return false;
        }
    }

    /**
     * <PRE>
     * URLからファイル名を返却します
     * </PRE>
     *
     * @param url URL
     *
     * @return
     */
    public static String getFileName(String url) {
        // Stays null when the URL cannot be parsed. getUniqNameByUrl checks for this.
        String fileName = null;
        try {
            URL u = new URL(url);
            String fullpath = u.getFile();
            String[] dir = fullpath.split("/");
            fileName = dir[dir.length - 1];
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * <PRE>
     * 元画像の名前から重複しない名前を返却します
     * （例　test.pngがすでにある場合、test-1.png、test-2.pngと名前を作成し、一番最後の空いているファイル名を返却する）
     * </PRE>
     *
     * @param orgFile 元画像のファイル名
     * @param isInternal true:内部ストレージ false:外部ストレージ
     * 
     * @return ファイル名
     */
    public String getUniqNameByFile(String orgFile, boolean isInternal) {
        // Example: if test.png and test-1.png exist, the result is test-2.png. The lowest free
        // number from 1 is taken, so a freed test-1.png is reused even while test-2.png exists.
        String fileName = orgFile;
        if (isExistsFile(fileName, isInternal)) {
            String extention = "";
            // Only the last dot splits off the extension, so "a.tar.gz" becomes "a.tar-1.gz". A
            // name without a dot becomes "readme-1". ".nomedia" has its dot at 0, so it becomes
            // "-1.nomedia".
            int pos = fileName.lastIndexOf(".");
            if (pos != -1) {
                extention = fileName.substring(pos);
                fileName = fileName.substring(0, pos);
            }

            fileName = fileName + "-";

            // Each candidate costs one existence check. Nothing is reserved, so the name is free
            // only at the moment of the check.
            int i = 1;
            while (isExistsFile(fileName + i + extention, isInternal)) {
                i++;
            }
            fileName = fileName + i + extention;
        }
        return fileName;
    }

    /**
     * <PRE>
     * 元画像のURLから重複しない名前を返却します
     * （例　test.pngがすでにある場合、test-1.png、test-2.pngと名前を作成し、一番最後の空いているファイル名を返却する）
     * </PRE>
     *
     * @param orgUrl 元画像のURL
     * @param isInternal true:内部ストレージ false:外部ストレージ
     * 
     * @return ファイル名
     */
    public String getUniqNameByUrl(String orgUrl, boolean isInternal) {
        String fileName = getFileName(orgUrl);
        // An unparseable URL gives "" instead of null. Check for an empty name before writing with
        // it.
        if (fileName == null) return "";
        return getUniqNameByFile(fileName, isInternal);
    }

    /**
     * <PRE>
     * ファイルが存在するか確認します
     * </PRE>
     *
     * @param fileName ファイル名
     * @param isInternal true:内部ストレージ false:外部ストレージ
     *
     * @return true:ファイルあり false:ファイルなし
     */
    public boolean isExistsFile(String fileName, boolean isInternal) {
        String filePath = getFilePath(fileName, isInternal);
        if (filePath == null || "".equals(filePath)) return false;

        File f = new File(filePath);
        if (f.exists()) {
            return true;
        }
        return false;
    }

    /**
     * <PRE>
     * ファイル書き込みを行います
     * </PRE>
     *
     * @param fileName ファイル名
     * @param isInternal true:内部ストレージ false:外部ストレージ
     * @param data 書き込むデータ
     *
     * @return true:成功 false:失敗
     */
    public boolean writeFile(String fileName, boolean isInternal, byte[] data) {
        // ディレクトリがない場合、作成する
        File d = new File(getStorageDir(isInternal));
        // If the directory cannot be created, opening the stream below fails and the method
        // returns false.
        if (!d.exists()) d.mkdirs(); 

        // 書き込み用のファイルを取得
        String filePath = getFilePath(fileName, isInternal);
        File f = new File(filePath);

        boolean result = true;
        FileOutputStream fos = null;
        try {
            // An existing file with this name is overwritten, not appended to. Use
            // getUniqNameByFile first to keep the old one.
            fos = new FileOutputStream(f);
            fos.write(data);
            fos.flush();
        } catch (Exception e) {
            result = false;
            e.printStackTrace();
        } finally {
            try {
                // The stream is closed first so the partial file is no longer held open when it is
                // deleted.
                fos.close();
                // 成功できなかった場合は途中生成物を削除しておく
                if (!result && f.exists()) f.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * <PRE>
     * ファイル読み込みを行います
     * </PRE>
     * 
     * @param fileName ファイル名
     * @param isInternal true:内部ストレージ false:外部ストレージ
     * 
     * @return ファイルデータ
     */
    public byte[] readFile(String fileName, boolean isInternal) {
        // Returns null both when the file is missing and when it cannot be opened, so null does
        // not tell these apart.
        String filePath = getFilePath(fileName, isInternal);
        File f = new File(filePath);
        if (f.exists()) {
            InputStream is;
            try {
                is = new FileInputStream(f);
                return YStreamUtil.inputStreamToByte(is);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * <PRE>
     * ファイル削除します
     * </PRE>
     *
     * @param fileName ファイル名
     * @param isInternal true:内部ストレージ false:外部ストレージ
     *
     * @return true:削除できた false:ファイルなし、または削除できなかった
     */
    public boolean deleteFile(String fileName, boolean isInternal) {
        // 削除するファイルを取得
        String filePath = getFilePath(fileName, isInternal);
        File f = new File(filePath);
        // A subdirectory that still holds entries cannot be removed by File.delete(), so false is
        // returned for it.
        if (f.exists()) return f.delete();
        return false;
    }

    /**
     * <PRE>
     * ディレクトリ削除します
     * </PRE>
     *
     * @param isInternal true:内部ストレージ false:外部ストレージ
     *
     * @return true:削除できた false:削除できなかった
     */
    public boolean deleteDir(boolean isInternal) {
        File dir = new File(getStorageDir(isInternal));
        // Only entries directly inside the directory are removed, stopping at the first failure.
        // The directory itself is kept. A directory not yet created has nothing to remove.
        String[] files = dir.list();
        if (files == null) return !dir.exists();
        for (String file : files) {
            if (!deleteFile(file, isInternal)) return false;
        }
        return true;
    }

    /**
     * <PRE>
     * ファイルのフルパスを取得します
     * </PRE>
     *
     * @param fileName ファイル名
     * @param isInternal true:内部ストレージ false:外部ストレージ
     *
     * @return フルパス
     */
    public String getFilePath(String fileName, boolean isInternal) {
        // No separator is added, so fileName must be a bare name. "a.png" gives
        // <filesDir>/download/a.png.
        return getStorageDir(isInternal) + fileName;
    }

    /**
     * <PRE>
     * ディレクトリのフルパスを取得します
     * </PRE>
     *
     * @param isInternal true:内部ストレージ false:外部ストレージ
     *
     * @return フルパス
     */
    private String getStorageDir(boolean isInternal) {
        String dir = "";
        if (isInternal) {
            // Internal files go under the app's private files directory. External files go under
            // the shared storage root, which must be mounted (see isExternalAvailable).
            dir = mContext.getFilesDir().getPath() + "/" + mInternalDir + "/";
        } else {
            dir = Environment.getExternalStorageDirectory().getPath() + "/" + mExternalDir + "/";
        }
        return dir;
    }
}
