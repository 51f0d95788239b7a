package ygx.bleheart.utils.downfile;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DataManager {

    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB"};

    /**
     * Byte count as text for the download dialog, at most two decimals and no trailing zeros:
     * 100 gives "100B", 524288 "512KB", 1572864 "1.5MB". A negative count reads "0B".
     */
    public static String getFormatSize(long size) {
        if (size < 1024) {
            return Math.max(size, 0) + "B";
        }
        double value = size;
        int unit = 0;
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        BigDecimal result = new BigDecimal(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return result.toPlainString() + UNITS[unit];
    }
}
