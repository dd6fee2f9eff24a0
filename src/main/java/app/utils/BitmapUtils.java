package app.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

/**
 * Bitmap utilities.
 */
public final class BitmapUtils {


    /**
     * @return byte count of the specified {@code bitmap}, depending on  current API level.
     */
    public static int getBitmapByteCount(Bitmap bitmap) {
        return bitmap == null ? 0
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? bitmap.getAllocationByteCount()
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1 ? bitmap.getByteCount() :
                bitmap.getWidth() * bitmap.getHeight() * getBytesPerPixel(bitmap.getConfig());
    }


    /**
     * @return Bytes per pixel for the specified {@code bitmapConfig}.
     */
    public static int getBytesPerPixel(Bitmap.Config bitmapConfig) {
        int bytesPerPixel;
        if (bitmapConfig == null)
            bytesPerPixel = 0;
        else switch (bitmapConfig) {
            case ARGB_4444:
            case RGB_565:
                bytesPerPixel = 2;
                break;
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            default:
                bytesPerPixel = 1;
                break;
        }
        return bytesPerPixel;
    }


    /**
     * @return {@code true} if the specified {@code filePath} is a valid image file.
     */
    public static boolean isValidImageFile(String filePath) {
        if (!TextUtils.isEmpty(filePath)) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            return options.outHeight > 0 && options.outWidth > 0;
        }
        return false;
    }

}
