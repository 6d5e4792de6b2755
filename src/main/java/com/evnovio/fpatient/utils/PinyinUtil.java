/*
 * Builds a string of pinyin initials. Each character above 128 is looked up with pinyin4j's
 * default format and replaced by the first letter of its first reading, and other characters are
 * kept. Null input gives null, and a format exception also gives null.
 */
package com.evnovio.fpatient.utils;

import android.util.Log;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/**
 * 汉语拼音转换类
 */
public final class PinyinUtil {
    private static final String TAG = PinyinUtil.class.getSimpleName();

	/**
	 * 汉字转换为汉语拼音首字母
	 * @param chinese 中文字符串
	 * @return 每个汉字拼音的首字母，其他字符原样保留
	 */
	public static String converterToPinYin(String chinese) {
		String pinyinString = null;
		if (chinese == null) {
			return pinyinString;
		}
		pinyinString = "";
		char[] charArray = chinese.toCharArray();

		HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
		try {
			for (int i = 0; i < charArray.length; i++) {
				// Characters up to 128 are kept unchanged, e.g. "张3" becomes "z3".
				if (charArray[i] > 128) {
					String[] pinyinArray = PinyinHelper.toHanyuPinyinStringArray(charArray[i], defaultFormat);
					// 非汉字字符没有拼音，原样保留
					if (pinyinArray != null && pinyinArray.length > 0) {
						// For characters with several readings, only the first returned reading is
						// used.
						pinyinString += pinyinArray[0].charAt(0);
					} else {
						pinyinString += charArray[i];
					}
				} else {
					pinyinString += charArray[i];
				}
			}
		} catch (BadHanyuPinyinOutputFormatCombination e) {
			Log.e(TAG, e.toString());
			pinyinString = null;
		}

		return pinyinString;
	}
}
