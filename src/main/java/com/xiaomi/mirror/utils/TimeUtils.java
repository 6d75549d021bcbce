/*
 * Recovers a file's creation time in epoch milliseconds from the date and time embedded in its
 * name. Each naming scheme pairs a regex, which pulls the first matching substring out of the
 * name, with a SimpleDateFormat pattern that parses it. getCreateTimeDCIM tries the camera, Meitu
 * and FACEU schemes in turn until one yields a positive time.
 */
package com.xiaomi.mirror.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TimeUtils {
    public static final String DATAFORMAT_DCIM = "yyyyMMdd_HHmmss";
    public static final String DATAFORMAT_DCIM_THIRD_APP_MEITU = "yyyyMMddHHmmss";
    public static final String DATAFORMAT_DCIM_THIRD_APP_FACEU = "yyyyMMddHHmmssSSS";
    public static final String DATAFORMAT_SCREENSHOT = "yyyy-MM-dd-HH-mm-ss-SSS";

    public static final String REGEX_DCIM = "\\d{8}_\\d{6}";
    public static final String REGEX_DCIM_THIRD_APP_MEITU = "\\d{14}";
    public static final String REGEX_DCIM_THIRD_APP_FACEU = "\\d{17}";
    public static final String REGEX_SCREENSHOT = "\\d{4}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{2}-\\d{3}";

    /**
     * Now, in the screenshot format, which sorts as text in time order.
     */
    public static String getCurrentTime() {
        // A new formatter is built on every call, so no SimpleDateFormat instance is shared
        // between threads; it formats in the default time zone.
        return new SimpleDateFormat(DATAFORMAT_SCREENSHOT, Locale.CHINA).format(new Date());
    }

    //format时间字符串转换为Long，解析失败返回-1
    public static long getCreateTime(String regex, String dataformat, String createTime) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(dataformat, Locale.CHINA);
        try {
            // For "IMG_20220830_172459.jpg" with REGEX_DCIM the extracted text is
            // "20220830_172459", parsed in the default time zone; when the regex finds no match,
            // parsing fails and -1 is returned.
            Date date = simpleDateFormat.parse(getTimeString(regex, createTime));
            return date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static long getCreateTimeDCIM(String filePath) {
        //普通拍摄图片创建时间
        long createTime = getCreateTime(REGEX_DCIM, DATAFORMAT_DCIM, filePath);
        // Zero or negative, which includes the -1 failure value, falls through to the next scheme.
        if (createTime <= 0) {
            //第三方应用美图创建时间
            createTime = getCreateTime(REGEX_DCIM_THIRD_APP_MEITU, DATAFORMAT_DCIM_THIRD_APP_MEITU, filePath);
            if (createTime <= 0) {
                //第三方应用FACEU创建时间
                createTime = getCreateTime(REGEX_DCIM_THIRD_APP_FACEU, DATAFORMAT_DCIM_THIRD_APP_FACEU, filePath);
                //FACEU创建时间需/1000
                createTime = (createTime / 1000);
            }
        }
        return createTime;
    }


    public static long getCreateTimeScreenshot(String filePath) {
        //截屏文件名结构如：2022-08-30-17-24-59-075.jpg
        return getCreateTime(REGEX_SCREENSHOT, DATAFORMAT_SCREENSHOT, filePath);
    }

    //用正则表达式截取字符串中第一个匹配的部分，无匹配返回空字符串
    public static String getTimeString(String regex, String createTime) {
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(createTime);
        // Returns on the first find, so only the leftmost match is used.
        while (matcher.find()) {
            return matcher.group();
        }
        return "";
    }
}
