/*
 * Keeps up to 256 bitmaps decoded from image files, keyed by file path, and recycles each one as
 * it leaves the cache. getBitmap() returns a cached entry, or decodes, crops, caches and returns a
 * new one, while isCached() and getCachedBitmap() only look. Because bitmaps are recycled on
 * eviction, callers must not keep drawing one after it has been evicted or the cache cleared.
 */
package com.dormevex.common;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.File;

/**
 * ビットマップＬＲＵキャッシュ
 */
@SuppressLint("NewApi")
public class BitmapCache extends LruCache<String, Bitmap> {
    BitmapFactory.Options mOptions = new BitmapFactory.Options();

    //############################
    // コンストラクタ
    //############################
    public BitmapCache() {
        // LruCache counts each entry as 1 unless sizeOf is overridden, so the limit is 256
        // bitmaps, not 256 bytes.
        super(256);
        mOptions.inScaled = false;  // nonScaling
        mOptions.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    //##############################
    // 破棄コールバック
    //##############################
    @Override
    protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
        // リサイクル
        if (oldValue.isRecycled() == false) oldValue.recycle();
    }

    //############################
    // 既キャッシュ存在チェック
    //############################
    public boolean isCached(String key) {
        // get() also marks the entry as most recently used, so checking delays its eviction.
        return get(key) != null;
    }

    //############################
    // 既キャッシュビットマップ取得（生成しない）
    //############################
    public Bitmap getCachedBitmap(String key) {
        return get(key);
    }

    //############################
    // ビットマップ取得（キャッシュにない場合生成）
    //############################
    public Bitmap getBitmap(String key) {
        // Keyはファイルパス

        // 生成済みチェック
        Bitmap bitmap = get(key);
        if (bitmap != null) return bitmap;

        // bitmapファイル読み込み
        if (new File(key).exists() == false) {
            return null;
        }

        // 透過カットされたサムネイルを作る
        try {
            // A null decode result makes the recycle call below throw, and the catch turns that
            // into a null return with nothing cached.
            Bitmap originalBitmap = BitmapFactory.decodeFile(key, mOptions);
            bitmap = BitmapUtil.getCroppedBitmap(originalBitmap);
            // The full decoded image is released once the cropped copy exists; only the cropped
            // bitmap goes into the cache.
            originalBitmap.recycle();
        } catch (Exception e) {
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        // キャッシュにいれる
        put(key, bitmap);
        return bitmap;
    }

    //############################
    // キャッシングの明示消去
    //############################
    public void clear() {
        // evictAll() passes every entry through entryRemoved, so every cached bitmap is recycled.
        evictAll();
    }
}
