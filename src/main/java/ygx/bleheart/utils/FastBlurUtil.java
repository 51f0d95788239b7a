package ygx.bleheart.utils;

import android.graphics.Bitmap;

/**
 * 模糊背景图。Two box-blur passes of half the radius in each direction give the tent-shaped
 * kernel of a stack blur of the full radius; each pass costs the same whatever the radius.
 */
public class FastBlurUtil {

    /**
     * Blurs sentBitmap with a radius from 0 to 100 (larger values count as 100; below 1 nothing
     * is blurred). The bitmap itself is blurred and returned when canReuseInBitmap is true and it
     * is mutable, otherwise a blurred copy is returned.
     */
    public static Bitmap doBlur(Bitmap sentBitmap, int radius, boolean canReuseInBitmap) {
        Bitmap bitmap;
        if (canReuseInBitmap && sentBitmap.isMutable()) {
            bitmap = sentBitmap;
        } else {
            bitmap = sentBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (radius < 1) {
            return bitmap;
        }
        if (radius > 100) {
            radius = 100;
        }

        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        int[] tmp = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);

        int r = (radius + 1) / 2;
        for (int pass = 0; pass < 2; pass++) {
            // 横向 pix -> tmp，纵向 tmp -> pix
            boxBlur(pix, tmp, w, h, r, true);
            boxBlur(tmp, pix, w, h, r, false);
        }

        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * One box blur along rows (horizontal) or columns, with a running sum per channel. Pixels
     * past the edge repeat the edge pixel.
     */
    private static void boxBlur(int[] src, int[] dst, int w, int h, int r, boolean horizontal) {
        int lines = horizontal ? h : w;
        int len = horizontal ? w : h;
        int step = horizontal ? 1 : w;
        int div = 2 * r + 1;
        int half = div / 2;

        for (int line = 0; line < lines; line++) {
            int start = horizontal ? line * w : line;
            int sa = 0, sr = 0, sg = 0, sb = 0;
            for (int k = -r; k <= r; k++) {
                int p = src[start + clamp(k, len) * step];
                sa += p >>> 24;
                sr += (p >> 16) & 0xFF;
                sg += (p >> 8) & 0xFF;
                sb += p & 0xFF;
            }
            for (int i = 0; i < len; i++) {
                dst[start + i * step] = (((sa + half) / div) << 24)
                        | (((sr + half) / div) << 16)
                        | (((sg + half) / div) << 8)
                        | ((sb + half) / div);
                // 窗口右移一格
                int pIn = src[start + clamp(i + r + 1, len) * step];
                int pOut = src[start + clamp(i - r, len) * step];
                sa += (pIn >>> 24) - (pOut >>> 24);
                sr += ((pIn >> 16) & 0xFF) - ((pOut >> 16) & 0xFF);
                sg += ((pIn >> 8) & 0xFF) - ((pOut >> 8) & 0xFF);
                sb += (pIn & 0xFF) - (pOut & 0xFF);
            }
        }
    }

    private static int clamp(int i, int len) {
        return i < 0 ? 0 : (i >= len ? len - 1 : i);
    }
}
