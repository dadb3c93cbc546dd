/*
 * Static helpers that work on absolute path strings: they read or write a whole file as a byte
 * array, delete a file or a directory tree, and report whether a path exists, its modification
 * time, its size and whether it is older than a limit. isCacheOverTime builds on getModifyTime. No
 * state is shared between calls.
 */
package jp.co.weltalin.android.ycommonwidget.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * <PRE>
 *  指定されたパスに書き込み、読み出しを行います
 * </PRE>
 * 
 * 
 */
public class YFileUtil {
    /**
     * <PRE>
     * ファイル読み込みを行います
     * </PRE>
     * 
     * @param aPath パス名
     * 
     * @return ファイルデータ
     */
    public static byte[] read(String aPath) {
        byte[] ret = null;
        String path = null;
        File file = null;
        try {
            path = aPath;
            file = new File(path);
            if (file.exists()) {
                InputStream is = new FileInputStream(file);
                // The whole stream is turned into bytes, so a missing file or any caught exception
                // leaves ret null.
                ret = YStreamUtil.inputStreamToByte(is);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * <PRE>
     * ファイル書き込みを行います
     * </PRE>
     * 
     * @param aPath パス名
     * @param data 書き込むデータ
     * 
     * @return 常にtrue（失敗時もtrue）
     */
    public static boolean write(String aPath, byte[] data) {
        String path = null;
        File file = null;
        FileOutputStream fos = null;

        try {
            // The directory part is everything before the last slash, so "/a/b/c.png" gives
            // "/a/b". A path with no slash throws here, the exception is only logged, and the
            // method still returns true.
            path = aPath.substring(0, aPath.lastIndexOf("/"));
            // ディレクトリがない場合、作成する
            File d = new File(path);
            if (!d.exists()) {
                d.mkdirs();
            }

            // 書き込み用のファイルを取得
            file = new File(aPath);
            fos = new FileOutputStream(file);
            try {
                fos.write(data);
                fos.flush();
            } finally {
                // The inner finally closes the stream even when write fails, and the exception
                // then reaches the outer catch.
                fos.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    public static boolean deleteFile(String aPath) {
        File file = new File(aPath);
        // Children are deleted depth first, before the directory itself, because File.delete
        // removes only empty directories. The first failure stops the walk and returns false,
        // leaving the remaining entries in place.
        if (file.isDirectory()) {
            String[] children = file.list();
            for (int i = 0; i < children.length; i++) {
                if (!deleteFile(file + "/" + children[i])) return false;
            }
        }
        return file.delete();
    }

    /**
     * <PRE>
     * ファイルが存在するか返します
     * </PRE>
     * 
     * @param aPath パス名
     * 
     * @return ファイルが存在するか
     */
    public static boolean isExists(String aPath) {
        File file = new File(aPath);
        return file.exists();
    }

    /**
     * <PRE>
     * ファイルの最終更新日時を返します
     * </PRE>
     * 
     * @param aPath パス名
     * 
     * @return ファイルの最終更新日時
     */
    public static Date getModifyTime(String aPath) {
        File file = new File(aPath);
        // File.lastModified returns 0 for a missing file, so this gives the epoch and never null.
        Date date = new Date(file.lastModified());
        return date;
    }

    /**
     * <PRE>
     * ファイルサイズを返します
     * </PRE>
     * 
     * @param aPath パス名
     * 
     * @return ファイルサイズ
     */
    public static long getSize(String aPath) {
        long ret = 0;
        File file = new File(aPath);

        try {
            FileInputStream fis = new FileInputStream(file);
            // The count from available() is used as the size, and a missing file leaves 0.
            ret = fis.available();
            fis.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * ファイルの更新日時から指定時間（aOverTime）をオーバーしているかどうか
     * @param aPath パス名
     * @param aOverTime 基準時間（ミリ秒）
     * @return 基準時間を超えていたらtrue
     */
    public static boolean isCacheOverTime(String aPath, int aOverTime) {
        boolean overTime = false;

        Date cacheTime = getModifyTime(aPath);
        if (cacheTime != null) {
            Date now = new Date();
            // With aOverTime 60000 and a file modified 90000 ms ago, diff is 90000 and the result
            // is true. For a missing file, diff equals the current time, so the result is also
            // true.
            long diff = now.getTime() - cacheTime.getTime();
            if (diff > aOverTime) overTime = true;
        }

        return overTime;
    }
}
