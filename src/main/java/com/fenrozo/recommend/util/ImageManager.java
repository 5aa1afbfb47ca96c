/*
 * Manages a folder named .AndroidCache on external storage where recommendation images are
 * downloaded, stored as PNG and read back, behind one lazily created shared instance. saveBitmap
 * fetches a URL into memory, decodes it and hands it to saveMyBitmap to write;
 * getRecommendCacheBitmap and isRecommendFileExist look files up by name. Lookups take a name
 * without the "." prefix and add it, while saving takes the full name, so callers pass the hash
 * and "." plus the hash respectively. The folder is created in the constructor and again before
 * each write.
 */
package com.fenrozo.recommend.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageManager {
    private static final String TAG = ImageManager.class.getSimpleName();

    public static final String IMAGE_SAVED_PATH = ".AndroidCache";// 默认的目录地址

    public static final String CACHE_PIC_PREFIX = ".";// 缓存的图片前面都需要加一个"."，使其在媒体库中不会被扫描出来。

    private static ImageManager sManager;

    /**
     * 图片保存的路径地址
     */
    public String mUserSavedPath;

    /**
     * Field initializers run before the constructor body, so the folder path is set by the time
     * the constructor creates it.
     */
    private File mSaveFolder = new File(StorageHelper.getExternalStorageDirectory(), IMAGE_SAVED_PATH);

    private ImageManager() {
        if (!mSaveFolder.exists()) {
            mSaveFolder.mkdirs();
        }
    }

    /**
     * The lock is taken only while no instance exists, and the second check stops two threads that
     * both saw null from each building one.
     */
    public static ImageManager getInstance() {
        if (sManager == null) {
            synchronized (ImageManager.class) {
                if (sManager == null) {
                    sManager = new ImageManager();
                }
            }
        }

        return sManager;
    }

    /**
     * 取得推荐项图片文件
     *
     * @param fileName 文件名（不含前缀）
     * @return 图片文件
     */
    public File getRecommendItemPicFile(String fileName) {
        // e.g. "123" gives .AndroidCache/.123 under the external storage root.
        return new File(mSaveFolder, CACHE_PIC_PREFIX + fileName);
    }

    /**
     * 如果文件已经存在，则生成相应的bitmap数据,<br>
     * 当此时的文件不是bitmap的文件时，我们删除它，<br>
     * 否则返回null。
     *
     * @param fileName 文件名（不含前缀）
     * @return 缓存的图片，不存在或无法解码时为null
     */
    public Bitmap getRecommendCacheBitmap(String fileName) {
        Bitmap tmpBitmap = null;
        File cachePic = getRecommendItemPicFile(fileName);
        if (!cachePic.exists()) {
            return tmpBitmap;

        } else {
            tmpBitmap = BitmapFactory.decodeFile(cachePic.getPath());
            // The file exists here, so a null decode means unreadable image data; deleting it lets
            // isRecommendFileExist report false and a later save write a fresh copy.
            if (null == tmpBitmap) {
                try {
                    cachePic.delete();
                } catch (Exception e) {
                }

                return tmpBitmap;

            } else {
                return tmpBitmap;
            }
        }
    }

    /**
     * 判断当前推荐项文件是否存在
     *
     * @param fileName 文件名（不含前缀）
     * @return 是否存在
     */
    public boolean isRecommendFileExist(String fileName) {
        File cachePic = getRecommendItemPicFile(fileName);
        return cachePic.exists();
    }

    /**
     * 从服务器取得图片
     *
     * @param url 图片地址
     * @return 图片，失败时为null
     */
    private Bitmap getBitmapFromServer(String url) {
        URL myFileUrl;

        InputStream is = null;
        Bitmap bitmap = null;
        try {
            // The whole response is buffered in memory in 4096-byte chunks before decoding; any
            // exception on the way gives null.
            myFileUrl = new URL(url);
            is = myFileUrl.openStream();
            byte[] temp = new byte[4096];
            ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);

            for (int len = is.read(temp); len != -1; len = is.read(temp)) {
                baos.write(temp, 0, len);
            }

            byte[] data = baos.toByteArray();
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);

            if (bitmap == null) {
                Log.d(TAG, " [getBitmapFromServer] the bitmap from server is null");
            }
        } catch (Exception e) {
            bitmap = null;
        } finally {
            if (null != is) {
                try {
                    is.close();
                } catch (IOException e) {
                }

            }

        }

        return bitmap;
    }

    /**
     * 从服务器下载图片并保存
     *
     * @param url 图片地址
     * @param fileName 保存的文件名
     * @return 是否保存成功
     */
    public boolean saveBitmap(String url, String fileName) {
        // The download always happens first; a failed fetch or undecodable data reaches
        // saveMyBitmap as null and returns false.
        Bitmap bitmap = getBitmapFromServer(url);

        return saveMyBitmap(bitmap, fileName);
    }

    /**
     * fileName must already carry the "." prefix, unlike the getters above that add it.
     */
    public boolean saveMyBitmap(Bitmap bitmap, String fileName) {
        boolean isSuccessfully = false;

        if (null != bitmap) {
            if (!mSaveFolder.exists()) {
                mSaveFolder.mkdirs();
            }

            File f = new File(mSaveFolder, fileName);
            // An existing file counts as success and is never overwritten.
            if (f.exists()) {
                return true;

            } else {

                FileOutputStream fOut = null;

                try {
                    fOut = new FileOutputStream(f);
                } catch (FileNotFoundException e) {
                    return isSuccessfully;
                }

                // PNG is lossless, so the quality value has no effect; a failed flush or close
                // turns the result to false.
                isSuccessfully = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                try {
                    fOut.flush();
                    fOut.close();
                } catch (IOException e) {
                    isSuccessfully = false;
                }

            }
        }

        return isSuccessfully;
    }
}
