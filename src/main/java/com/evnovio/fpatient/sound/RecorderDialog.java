/*
 * Dialog that records a voice clip of at most 60 seconds, showing a level meter and the seconds
 * left. show(path) starts a recorder from MediaUtils and a timer task that samples the amplitude
 * every 100 ms. The task sends levels to a Handler, which updates the views, advances duration and
 * dismisses at the limit. dismiss stops and releases the recorder.
 */
package com.evnovio.fpatient.sound;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.evnovio.fpatient.R;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecorderDialog extends Dialog {

	private Timer timer;

	private MediaRecorder recorder;
	private TextView durationView;
	private View recordView;

	private static final long SECOND = 1000;
	private static final long MAX_DURATION = 60 * SECOND;

	public RecorderDialog(Context context) {
		super(context, R.style.style_dialog);
		setContentView(R.layout.dlg_recorder);
		timer = new Timer();
		durationView = (TextView) findViewById(R.id.tv_duration);
		recordView = findViewById(R.id.ll_rec);
	}

	MyTimerTask task;

	/**
	 * Plain show does nothing, so the dialog only appears through show(path).
	 */
	@Override
	public void show() {
	}

	/**
	 * If prepare or start fails, the recorder is released, no task is scheduled and the dialog
	 * stays hidden. Sampling starts after one second and repeats every 100 ms.
	 */
	public void show(String path) {
		durationView.setText("60\"");
		setDuration(0);
		recorder = MediaUtils.getRecorder(path);
		try {
			recorder.prepare();
			recorder.start();
		} catch (RuntimeException e) {
			e.printStackTrace();
			recorder.release();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			recorder.release();
			return;
		}

		task = new MyTimerTask();
		timer.schedule(task, SECOND, 100);
		super.show();
	}

	@Override
	public void dismiss() {
		// The isShowing guard skips a second dismiss and a dismiss after a failed show. An
		// exception from stop is caught, so release still runs.
		if (isShowing()) {
			super.dismiss();
			try {
				task.cancel();
				recorder.stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
			recorder.release();
		}
	}

	long duration;

	/**
	 * Whole seconds, truncated: 12300 ms gives 12.
	 */
	public int getDuration() {
		return (int) (duration / SECOND);
	}

	public void setDuration(int duration) {
		this.duration = duration * SECOND;
	}

	class MyTimerTask extends TimerTask {

		@Override
		public void run() {
			int db;
			try {
				// getMaxAmplitude gives the peak since its previous call. Example: 6000 gives 10,
				// then 20 * log10(10) = 20 dB and level 20 / 5 = 4; the largest value, 32767,
				// gives 54, about 34 dB, level 6.
				db = recorder.getMaxAmplitude() / 600;
			} catch (IllegalStateException e) {
				// dismiss() released the recorder while this run was under way.
				return;
			}
			if (db > 1) {
				db = (int) (20 * Math.log10(db));
			} else {
				db = 0;
			}
			handler.sendEmptyMessage(db / 5);
		}
	}

	private int[] values = { R.drawable.bg_recorder_value_0, R.drawable.bg_recorder_value_1,
			R.drawable.bg_recorder_value_2, R.drawable.bg_recorder_value_3, R.drawable.bg_recorder_value_4,
			R.drawable.bg_recorder_value_5, R.drawable.bg_recorder_value_6, R.drawable.bg_recorder_value_7,
			R.drawable.bg_recorder_value_8 };

	/**
	 * Bound to the thread that builds the dialog, so view updates run there. Each message is one
	 * 100 ms tick, and levels above 8 are clamped to the last drawable.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what >= values.length) {
				msg.what = values.length - 1;
			}
			recordView.setBackgroundResource(values[msg.what]);
			// duration moves in steps of 100 from a whole second, so it reaches 60 000 after 600
			// ticks. The text shows (60000 - duration) / 1000, for example 59 after the first
			// tick.
			if (duration == MAX_DURATION) {
				dismiss();
			} else {
				duration += 100;
			}
			System.out.println(duration);
			durationView.setText(new StringBuilder(String.valueOf((MAX_DURATION - duration) / SECOND)).append("\"")
					.toString());
		}
	};
}
