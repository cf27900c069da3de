/*
 * Turns text into a string of lower-case letters and digits with pinyin4j, one character at a
 * time, using the fixed output format built on each call.
 */
package ml.yike.yueyin.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * Pinyin of song names, for their index letter.
 */
public class ChineseToEnglish {

    /**
     * Chinese characters become toneless lower-case pinyin, letters and digits stay, everything
     * else is dropped.
     */
    public static String StringToPinyinSpecial(String text) {
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        // WITH_V writes ü as v, so 绿 gives lv.
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        StringBuilder sb = new StringBuilder();
        // A character with several readings uses only the first. Example: 晴天 2 gives qingtian2,
        // because the space is neither a Chinese character nor a letter or digit.
        for (char c : text.toCharArray()) {
            try {
                String[] pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
                if (pinyin != null && pinyin.length > 0) {
                    sb.append(pinyin[0]);
                } else if (Character.isLetterOrDigit(c)) {
                    sb.append(c);
                }
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                // The format is built above, so the checked exception can only come from that
                // fixed combination. It is rethrown unchecked.
                throw new IllegalStateException(e);
            }
        }
        return sb.toString();
    }
}
