// Stand-in for the unserved libzxing library, written from the app's calls only: the app calls
// EncodingUtils.createQRCode(content, width, height, logo). It hands the encoding on to ZXing core.
package com.xys.libzxing.zxing.encoding;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

public class EncodingUtils {

    /**
     * The logo's longer side, as a share of the code's shorter side. Error correction H restores
     * up to 30% of the code, so a logo over about 4% of the area leaves it readable.
     */
    private static final float LOGO_SCALE = 1 / 5f;

    /**
     * A QR code of content, black on white, widthPix by heightPix pixels, with logoBm scaled to
     * about a fifth of the code and drawn in its middle when it is not null. Returns null for an
     * empty content, a size below 1, or content too long for a QR code.
     */
    public static Bitmap createQRCode(String content, int widthPix, int heightPix, Bitmap logoBm) {
        if (content == null || content.length() == 0 || widthPix <= 0 || heightPix <= 0) {
            return null;
        }
        Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPix, heightPix, hints);
        } catch (WriterException e) {
            return null;
        }
        int[] pixels = new int[widthPix * heightPix];
        for (int y = 0; y < heightPix; y++) {
            for (int x = 0; x < widthPix; x++) {
                pixels[y * widthPix + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(widthPix, heightPix, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, widthPix, 0, 0, widthPix, heightPix);
        if (logoBm != null) {
            addLogo(bitmap, logoBm);
        }
        return bitmap;
    }

    /**
     * Draws the logo, aspect ratio kept, centred on the code.
     */
    private static void addLogo(Bitmap code, Bitmap logo) {
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        if (logoWidth <= 0 || logoHeight <= 0) {
            return;
        }
        float scale = Math.min(code.getWidth(), code.getHeight()) * LOGO_SCALE / Math.max(logoWidth, logoHeight);
        float width = logoWidth * scale;
        float height = logoHeight * scale;
        float left = (code.getWidth() - width) / 2f;
        float top = (code.getHeight() - height) / 2f;
        Canvas canvas = new Canvas(code);
        canvas.drawBitmap(logo, null, new RectF(left, top, left + width, top + height), null);
    }
}
