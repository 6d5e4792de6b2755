/*
 * Draws a vertical strip of 27 index labels, A to Z then #, and reports the label under the finger
 * as it moves. choose holds the touched index, which is drawn green and reset to -1 on lift or
 * cancel. getSection maps a name to one of the same labels through pinyin, so a list can group
 * items by the labels the strip shows.
 */
package com.evnovio.fpatient.zxing.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.evnovio.fpatient.utils.PinyinUtil;

/**
 * 字母索引条：竖排 A-Z 与 #，按下或滑过某个字母时回调 OnLetterChangeListener
 */
public class LetterView extends View {

	public static String[] letters = { "A", "B", "C", "D", "E", "F", "G", "H", "I",
			"J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V",
			"W", "X", "Y", "Z", "#" };

	private OnLetterChangeListener listener;
	private Paint paint = new Paint();
	// 当前按住的字母，-1 为无
	private int choose = -1;

	public LetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
	}

	public void setOnLetterChangeListener(OnLetterChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * 名字拼音的首字母（大写），不是字母时为 "#"
	 */
	public static String getSection(String name) {
		String pinyin = PinyinUtil.converterToPinYin(name);
		if (TextUtils.isEmpty(pinyin)) {
			return "#";
		}
		// Only A to Z passes; a digit or symbol as first character falls back to #.
		String first = pinyin.substring(0, 1).toUpperCase();
		return first.matches("[A-Z]") ? first : "#";
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each label gets an equal band of the height; text is 80% of the smaller of band and
		// width so it fits both ways.
		float cell = (float) getHeight() / letters.length;
		paint.setTextSize(Math.min(cell, getWidth()) * 0.8f);
		for (int i = 0; i < letters.length; i++) {
			paint.setColor(i == choose ? Color.GREEN : Color.GRAY);
			// Baseline at 0.8 of each band, e.g. height 540 gives 20px bands and label 0 at y=16.
			canvas.drawText(letters[i], getWidth() / 2f, cell * (i + 0.8f), paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Maps y to a band, e.g. height 540 and y=100 give (int)(100/540*27) = 5, the label F.
		int index = (int) (event.getY() / getHeight() * letters.length);
		int action = event.getAction();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			choose = -1;
		} else if (index != choose && index >= 0 && index < letters.length) {
			choose = index;
			if (listener != null) {
				listener.onLetterChange(letters[index]);
			}
		}
		invalidate();
		// Returning true keeps MOVE and UP events coming to this view.
		return true;
	}

	public interface OnLetterChangeListener {
		void onLetterChange(String s);
	}
}
