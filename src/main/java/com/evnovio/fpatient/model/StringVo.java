package com.evnovio.fpatient.model;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

public class StringVo implements Comparable<StringVo>, Serializable {

	private static final long serialVersionUID = 3603867949973886012L;
	private String data;

	public StringVo(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}

	/**
	 * data must be non-null and non-empty on both sides, since charAt(0) is read. With equal first
	 * characters the whole strings are compared. Differing ASCII letters compare
	 * case-insensitively ("apple" before "Banana"); letters differing only in case compare the whole
	 * strings ("Apple" before "apple"). A letter sorts before a non-letter ("Zed" before "1x"). Two
	 * different non-letters compare the whole strings ("1x" before "2a").
	 */
	@Override
	public int compareTo(StringVo another) {
		int i = 0;
		char x = data.charAt(0);
		char y = another.data.charAt(0);
		if (x == y) {
			i = data.compareTo(another.data);
		} else {
			if (isLetter(x) && isLetter(y)) {
				i = String.valueOf(x).toLowerCase(Locale.ENGLISH).compareTo(String.valueOf(y).toLowerCase(Locale.ENGLISH));
				if (i == 0) {
					i = data.compareTo(another.data);
				}
			} else if (isLetter(x) && !isLetter(y)) {
				i = -1;
			} else if (!isLetter(x) && isLetter(y)) {
				i = 1;
			} else {
				i = data.compareTo(another.data);
			}
		}
		return i;
	}

	private boolean isLetter(char s) {
		return s >= 'A' && s <= 'Z' || s >= 'a' && s <= 'z';
	}
	
	/**
	 * A null or empty list yields null, not an empty array.
	 */
	public static String[] toStringArray(List<StringVo> listVo)
	{
		String[] name=null;
		if(listVo==null || listVo.size()==0)
		{
			name=null;
		}
		else{
			name=new String[listVo.size()];
			int m=0;
			for(StringVo vo:listVo)
			{
				name[m++] = vo.getData();
			}
		}
		return name;
	}
}
