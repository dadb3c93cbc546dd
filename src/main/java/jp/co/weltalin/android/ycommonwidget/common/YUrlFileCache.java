package jp.co.weltalin.android.ycommonwidget.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;

/**
 * download file cache
 */
public class YUrlFileCache  {
    /**
     * Each instance keeps its own context and directory choice.
     */
    private Context mContext;
    private boolean mUseCacheDir = false;
    
    /**
     * constructor
     * @param aContext
     */
    public YUrlFileCache(Context aContext) {
        this(aContext, false);
    }

    /**
     * constructor
     * @param aContext
     * @param aUseCacheDir  use get cache directory path. 
     */
    public YUrlFileCache(Context aContext, boolean aUseCacheDir) {
        mContext = aContext;
        mUseCacheDir = aUseCacheDir;
    }

    /**
     * get data which exists ?
     * @param aUrl cache data url 
     * @param aDir cache data parent directory 
     */
    public boolean isExistsCache(String aUrl, String aDir) {
        String path = getCacheFilePath(aUrl, aDir);
        File file = new File(path);
        return file.exists();
    }
    
    /**
     * Read a file from the cache by using android.content.Context#getFilesDir().
     * @param aUrl url of a file you want to load. (as a key, it is converted to MD5)
     * @param aDir It describes about subfolder inside the getFilesDir().
     */
    public byte[] readCache(String aUrl, String aDir) {
        try {
            File file = new File(getCacheFilePath(aUrl, aDir));
            if (file.exists()) {
                // The stream helper closes this stream.
                InputStream input = new FileInputStream(file);
                return YStreamUtil.inputStreamToByte(input);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Write the file to the cache by using android.content.Context#getFilesDir().
     * @param aUrl url of a file you want to write. (as a key, it is converted to MD5)
     * @param aDir It describes about subfolder inside the getFilesDir().
     * @param aData want to write data
     * @return always true
     */
    public boolean writeCache(String aUrl, String aDir, byte[] aData) {
        // getCacheDir always ends with "/", so the folder including aDir is made first. An
        // existing file with the same key is overwritten.
        return YFileUtil.write(getCacheFilePath(aUrl, aDir), aData);
    }

    /** 
     * delete cache per file
     * @param aUrl url of a file you want to delete.
     * @param aDir It describes about subfolder inside the getFilesDir().
     * @return is success delete ?
     */
    public boolean deleteCache(String aUrl, String aDir) {
        return deleteFile(getCacheFilePath(aUrl, aDir));
    }

    /**
     * delete cache folder
     * @param aDir directory name you want to delete.
     * @return is success delete ?
     */
    public boolean deleteCache(String aDir) {
        // With aDir null this targets the root files or cache directory itself.
        return deleteFile(getCacheDir(aDir));
    }
    
    /**
     * get a modify time from a cache.
     * @param aUrl  url of a cached file.
     * @param aDir  It describes about subfolder inside the cache directory.
     * @return modify time.
     */
    public Date getModifyTime(String aUrl, String aDir) {
        File file = new File(getCacheFilePath(aUrl, aDir));
        // File.lastModified returns 0 for a missing file, so the result is the epoch, never null.
        Date date = new Date(file.lastModified());
        return date;
    }

    /**
     * check to see if there is data obtained from a cache dir in the aMilliSecond time.
     * @param aUrl  url
     * @param aDir  cache dir
     * @param aOverTime number of milli-seconds
     * @return is cache over time
     */
    public boolean isCacheOverTime(String aUrl, String aDir, int aOverTime) {
        // A missing file yields the epoch, so it counts as over time. aOverTime is an int, so the
        // largest limit is 2147483647 ms, about 24.8 days. For example, 60000 means older than one
        // minute.
        boolean over = false;
        Date cacheTime = getModifyTime(aUrl, aDir);
        
        if (cacheTime != null) {
            Date now = new Date();
            long diff = now.getTime() - cacheTime.getTime();
            if (diff > aOverTime) {
                over = true;
            }
        }
        
        return over;
    }
    
    /**
     * delete file and directory
     * @param aPath want to delete path
     * @return is success ?
     */
    private boolean deleteFile(String aPath) {
        // Depth first, because File.delete fails on a non-empty directory. Stops at the first
        // failure, which can leave part of the tree. list() returns null for plain files.
        File file = new File(aPath);
        String[] children = file.list();
        
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (!deleteFile(file + "/"  + children[i])) {
                    return false;
                }
            }
        }

        return file.delete();
    }
    
    /**
     * get cache file path
     * @param aUrl
     * @param aDir
     * @return
     */
    private String getCacheFilePath(String aUrl, String aDir) {
        String key;
        try {
            // The key is MD5.crypt of the URL. On failure the returned path is null.
            key = MD5.crypt(aUrl);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        
        String path = getCacheDir(aDir);
        return path + key;
    }

    /**
     * get chache folder
     * @param aDir
     * @return path (folder)
     */
    private String getCacheDir(String aDir) {
        String path;
        if (mUseCacheDir) {
            // The cache directory may be cleared by the system. The files directory persists until
            // the app removes it.
            path = mContext.getCacheDir().getAbsolutePath();
        } else {
            path = mContext.getFilesDir().getPath();
        }
        
        path += "/";
        if (aDir != null) {
            path += aDir;
            path += "/";
        }
        return path;
    }
}
