/*
 * Converts text to lowercase pinyin spellings with pinyin4j for sorting and filtering contacts.
 * getFullSpell walks a string character by character through getOneChineseSpell, which uses each
 * character's GB2312 byte length to tell single-byte characters from two-byte Chinese ones and
 * hands the latter to getFullSpellOneWord. Every call shares one static output format, which
 * getFullSpellOneWord sets again on each call.
 */
package com.daltadex.contacts.util;

import java.io.UnsupportedEncodingException;

import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;
import net.sourceforge.pinyin4j.PinyinHelper;

public class ISToPinYin {
	private static HanyuPinyinOutputFormat format = null;
	static {
		format = new HanyuPinyinOutputFormat();
	}
	
	public static String getFirstChineseSpell(String cnStr) {
		char[] chars = cnStr.toCharArray();
		String[] mFistChineseSpell = new String[2];
		
		try {
			// Only the first character is examined, so cnStr must be non-empty. The result is that
			// character, '#', then its spelling: Tom gives T#T, a two-byte character gives itself
			// plus its pinyin with a trailing space, and any other encoding length returns null.
			byte[] bytes = String.valueOf(chars[0]).getBytes("GB2312");
			if (bytes == null || bytes.length > 2 || bytes.length <= 0) { 

				return null;
			}
			if (bytes.length == 1) { // 英文字符
				if(mFistChineseSpell[0] == null){
					mFistChineseSpell[0] = String.valueOf(chars[0]);
				}
				mFistChineseSpell[1] = mFistChineseSpell[0]; 
				
			} else if (bytes.length == 2) {// 中文字符
				if(mFistChineseSpell[0] == null){
					mFistChineseSpell[0] = String.valueOf(chars[0]);
				}
				mFistChineseSpell[1] = getFullSpell(mFistChineseSpell[0]);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	
		return mFistChineseSpell[0]+"#"+mFistChineseSpell[1];
	}
	
	public static String getOneChineseSpell(char chars) throws UnsupportedEncodingException {	
		String str="";
		byte[] bytes = String.valueOf(chars).getBytes("GB2312");
		// A character whose encoding is neither one nor two bytes yields an empty string.
		if (bytes == null || bytes.length > 2 || bytes.length <= 0) {
			return str;
		}

		if (bytes.length == 1) { // 英文字符
			// Uppercase letters are lowered by adding 32, so 'B' (66) becomes 'b' (98); other
			// single-byte characters such as digits and spaces become '#'. getFullSpell of "Li 3"
			// is li##.
			if (chars >= 'a' && chars <= 'z') {
			          	str = String.valueOf(chars);
			} else if (chars >= 'A' && chars <= 'Z') {
			           str = String.valueOf((char) (chars + 32));
			}else{
				str = String.valueOf('#');
		}
		} else {// 中文字符
			str= getFullSpellOneWord(String.valueOf(chars));

		}
		return str;
	}
	
	/** 
     * 将字符串中的汉字转化为拼音,每个拼音后接一个空格,其他字符忽略 
     *  
     * @param src 
     * @return 拼音字符串 
     */  
    public static String getFullSpellOneWord(String src) {  
    	
        // Lowercase, no tone marks, and ü written as v.
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);  
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);  
        format.setVCharType(HanyuPinyinVCharType.WITH_V);  
  
        StringBuffer sb = new StringBuffer();  
  
        int strLength = src.length();
        try {  
            for (int i = 0; i < strLength; i++) {  
                char ch = src.charAt(i);
                String[]  arr = PinyinHelper.toHanyuPinyinStringArray(ch, format);  
                // Only the first reading of a character with several is used, each followed by a
                // space; characters with no reading are dropped.
                if(arr != null&& arr.length > 0){//汉字
                	sb.append(arr[0]).append(" ");
                } 
            }  

        } catch (BadHanyuPinyinOutputFormatCombination e) {  
            // On a format error the spelling built so far is returned.
            e.printStackTrace();  
        }  
  
        return sb.toString();  
    } 
    
    /** 
     * 将字符串转化为拼音,英文字母转为小写,其他单字节字符转为# 
     *  
     * @param str 
     * @return 拼音字符串,str为null时返回# 
     */  
    public static String getFullSpell(String str) {  
    	// A null string spells as "#".
    	if(str == null){
    		return "#";
    	}
    	char[] chars = str.toCharArray();
    	StringBuffer sb = new StringBuffer();
    	for(int i =0;i<chars.length;i++){
    		try {
				sb.append(getOneChineseSpell(chars[i]));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
    	}
        return sb.toString();  
    } 
}
