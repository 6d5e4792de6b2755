/*
 * Drives the hold-to-record button. show starts a RecorderDialog writing to the given path and
 * marks the button pressed. cancel ends recording on release. The overridden dismiss hides the
 * hint view and unpresses the button on either route, and reports over time only when the dialog
 * closed without cancel. m_Canceled, cleared by show and set by cancel, tells the two routes
 * apart.
 */
package com.evnovio.foatient.sound;

import android.view.View;

import com.evnovio.fpatient.sound.RecorderDialog;

/**
 * 按住录音：录音与音量、60 秒上限由 RecorderDialog 完成，录音时显示提示视图
 */
public class RecorderManager {

	public interface onOverTimeListener {
		void onOverTime();
	}

	private View m_RecordView;
	private View m_Button;
	private RecorderDialog m_Dialog;
	private String m_Path = null;
	private boolean m_Canceled = false;

	public RecorderManager(View recordView, View button, final onOverTimeListener listener) {
		m_RecordView = recordView;
		m_Button = button;
		m_Dialog = new RecorderDialog(recordView.getContext()) {
			@Override
			public void dismiss() {
				// 不是松手取消的，就是到了 60 秒上限
				boolean overTime = isShowing() && !m_Canceled;
				// isShowing is read before super.dismiss, because it is false afterwards.
				super.dismiss();
				m_RecordView.setVisibility(View.GONE);
				m_Button.setPressed(false);
				if (overTime) {
					listener.onOverTime();
				}
			}
		};
	}

	public void show(String path) {
		m_Path = path;
		m_Canceled = false;
		m_RecordView.setVisibility(View.VISIBLE);
		m_Button.setPressed(true);
		m_Dialog.show(path);
	}

	/** 松手：停止录音，返回是否还在录（到了 60 秒上限已发出的为 false） */
	public boolean cancel() {
		boolean recording = m_Dialog.isShowing();
		// Must be set before dismiss, so the override does not report this stop as over time.
		m_Canceled = true;
		m_Dialog.dismiss();
		return recording;
	}

	public String getCurrentPath() {
		return m_Path;
	}
}
