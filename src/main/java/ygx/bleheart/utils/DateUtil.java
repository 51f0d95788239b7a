package ygx.bleheart.utils;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class DateUtil {

    private static final String LONG_FORMAT = "yyyy-MM-dd HH:mm:ss";
    private static final Random random = new Random();
    // 上一次 getNo 用到的毫秒数，保证编号递增不重复
    private static long lastNoTime = 0;

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getStringDate() {
        return new SimpleDateFormat(LONG_FORMAT, Locale.US).format(new Date());
    }

    /**
     * 当前日期 yyyy-MM-dd
     */
    public static String getStringDateShort() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss". Text that does not parse (or null) gives the epoch, so it
     * counts as long ago rather than throwing.
     */
    public static Date strToDateLong(String strDate) {
        if (strDate == null) {
            return new Date(0);
        }
        Date date = new SimpleDateFormat(LONG_FORMAT, Locale.US).parse(strDate, new ParsePosition(0));
        if (date == null) {
            return new Date(0);
        }
        return date;
    }

    /**
     * 秒数转为 mm:ss，超过59分钟时分钟继续累加，如 4503 秒为 "75:03"。负数按 0。
     */
    public static String secondsToTime(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        int minute = seconds / 60;
        int second = seconds % 60;
        return String.format(Locale.US, "%02d:%02d", minute, second);
    }

    /**
     * 新编号：yyyyMMddHHmmssSSS 加 count 位随机数字。
     * The millisecond part never repeats within the process (it moves on by one when two calls
     * fall in the same millisecond), so quick calls still get different numbers.
     */
    public static synchronized String getNo(int count) {
        long now = System.currentTimeMillis();
        if (now <= lastNoTime) {
            now = lastNoTime + 1;
        }
        lastNoTime = now;
        StringBuilder sb = new StringBuilder(new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date(now)));
        for (int i = 0; i < count; i++) {
            sb.append(random.nextInt(10));
        }
        return sb.toString();
    }
}
