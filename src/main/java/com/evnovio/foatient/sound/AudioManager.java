/*
 * Plays voice messages from a local copy when one is recorded, otherwise from the url. load
 * downloads a missing file on a background thread, add records a file the user just recorded, and
 * both end in an AudioHelper url-to-path record. play reads that record before falling back to
 * streaming the url. Only one MediaPlayer exists at a time: play calls stop first, and completion
 * stops before telling the listener.
 */
package com.evnovio.foatient.sound;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;

import com.evnovio.fpatient.data.database.AudioHelper;
import com.evnovio.fpatient.tools.FinalActions;
import com.evnovio.fpatient.utils.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 语音消息播放：按地址播放，下载过的用本地文件（记录在 AudioHelper）
 */
public class AudioManager {
	private static final String TAG = AudioManager.class.getSimpleName();

	public interface onPlayEndListener {
		void onPlayEnd();
	}

	private AudioHelper m_Helper;
	private onPlayEndListener m_Listener;
	private MediaPlayer m_Player = null;
	private String m_PlayingUrl = null;
	/**
	 * Bound to the looper of the thread that constructs this object; load posts its database
	 * insert back through it.
	 */
	private Handler m_Handler = new Handler();

	public AudioManager(Context context, onPlayEndListener listener) {
		m_Helper = AudioHelper.newInstance(context);
		m_Listener = listener;
	}

	/**
	 * 记录已上传语音的本地文件
	 */
	public void add(String path, String url) {
		m_Helper.insert(url, path);
	}

	/**
	 * 下载本地还没有的语音
	 */
	public void load(final String url) {
		if (m_Helper.getAudioByUrl(url) != null) {
			return;
		}
		new Thread() {
			@Override
			public void run() {
				// The file name is the url's hashCode in hex plus .amr, so a hashCode of 255 gives
				// ff.amr.
				final File file = new File(FinalActions.CACHE_SDCARD_PATH, Integer.toHexString(url.hashCode()) + ".amr");
				try {
					// Creates the cache directory on the first download.
					file.getParentFile().mkdirs();
					InputStream in = new URL(url).openStream();
					OutputStream out = new FileOutputStream(file);
					byte[] buffer = new byte[4096];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
					}
					out.close();
					in.close();
					// The insert is posted back to the constructing thread. Until it runs,
					// getAudioByUrl still returns null, so play streams the url instead.
					m_Handler.post(new Runnable() {
						@Override
						public void run() {
							m_Helper.insert(url, file.getAbsolutePath());
						}
					});
				} catch (Exception e) {
					LogUtils.error(TAG, "download " + url + ": " + e);
				}
			}
		}.start();
	}

	public void play(String url) {
		stop();
		String path = m_Helper.getAudioByUrl(url);
		// Set before preparation, so isPlaying is already true while the player prepares.
		m_PlayingUrl = url;
		m_Player = new MediaPlayer();
		// prepareAsync returns at once, so playback starts here, once preparation is done.
		m_Player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				mp.start();
			}
		});
		m_Player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Stops first so isPlaying is false by the time onPlayEnd runs.
				stop();
				m_Listener.onPlayEnd();
			}
		});
		try {
			// Uses the local path when one is recorded, else the remote url.
			m_Player.setDataSource(path != null ? path : url);
			m_Player.prepareAsync();
		} catch (Exception e) {
			LogUtils.error(TAG, "play " + url + ": " + e);
			// A failed setup releases the player and clears the playing url.
			stop();
		}
	}

	/**
	 * With nothing playing, this only clears m_PlayingUrl, so repeated calls are harmless.
	 */
	public void stop() {
		if (m_Player != null) {
			m_Player.release();
			m_Player = null;
		}
		m_PlayingUrl = null;
	}

	public boolean isPlaying(String url) {
		return url != null && url.equals(m_PlayingUrl);
	}
}
