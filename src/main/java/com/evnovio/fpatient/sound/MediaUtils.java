/*
 * Helpers for AMR-NB voice clips: a recorder that writes microphone input to a given file, reading
 * a recording back into memory, and a clip length worked out by walking its frames.
 */
package com.evnovio.fpatient.sound;

import android.media.MediaRecorder;
import android.util.Log;

import com.evnovio.fpatient.tools.FinalActions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class MediaUtils {

	/**
	 * Ensures the cache directory exists and replaces any file at path with an empty one; a
	 * failing createNewFile is only logged. The recorder is returned unprepared, so callers such
	 * as RecorderDialog must call prepare and start.
	 */
	public static MediaRecorder getRecorder(String path) {

		MediaRecorder mediaRecorder = new MediaRecorder();

		File dir = new File(FinalActions.CACHE_SDCARD_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File mFile = new File(path);

		if (mFile.exists()) {
			mFile.delete();
		}
		try {
			mFile.createNewFile();
		} catch (IOException e) {
			Log.e("recorder", "create new MediaRecorder file error!");
		}
		// 设置录音为麦克风
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

		mediaRecorder.setOutputFile(mFile.getAbsolutePath());
		mediaRecorder.setAudioSamplingRate(8000);
		mediaRecorder.setAudioEncodingBitRate(16);
		return mediaRecorder;
	}

	/**
	 * Returns null for an empty path, a missing file, or any exception while reading. Otherwise it
	 * returns the whole file, read in 4096-byte blocks.
	 */
	public static byte[] loadSDCardRecordFile(String path) throws FileNotFoundException {
		byte[] bfile = null;
		if (isEmpty(path)) {
			return bfile;
		}
		File file = new File(path);
		if (!file.exists()) {
			return bfile;
		}

		FileInputStream inputStream = null;
		ByteArrayOutputStream bos = null;
		try {
			inputStream = new FileInputStream(file);
			bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read = 0;
			while ((read = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, read);
			}
			bfile = bos.toByteArray();
		} catch (Exception ex) {
			Log.e("recorder", "io error!");
		} finally {
			try {
				if (inputStream != null)
					inputStream.close();
				if (bos != null)
					bos.close();
			} catch (IOException ex) {
				Log.e("recorder", "io error!");
			}
		}
		return bfile;
	}

	public static boolean isEmpty(CharSequence str) {
		if (str == null || str.length() == 0)
			return true;
		else
			return false;
	}

	/**
	 * Returns milliseconds at 20 per frame, found by jumping from frame header to frame header;
	 * the table maps each of the 16 frame-type indexes to the byte size of that frame type's data.
	 */
	public static long getAmrDuration(String path) throws IOException {
		File file = new File(path);
		long duration = -1;
		int[] packedSize = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0 };
		RandomAccessFile randomAccessFile = null;
		try {
			randomAccessFile = new RandomAccessFile(file, "rw");
			long length = file.length();// 文件的长度
			// Skips the 6-byte single-channel AMR file header.
			int pos = 6;// 设置初始位置
			int frameCount = 0;// 初始帧数
			int packedPos = -1;
			byte[] datas = new byte[1];// 初始数据值
			while (pos <= length) {
				randomAccessFile.seek(pos);
				if (randomAccessFile.read(datas, 0, 1) != 1) {
					// Reached when pos equals the file length, since a read there returns nothing.
					duration = length > 0 ? ((length - 6) / 650) : 0;
					break;
				}
				// Bits 3 to 6 of the header byte give the frame-type index 0 to 15. The next frame
				// starts after the header byte plus that size, so types whose size is 0 move on by
				// one byte.
				packedPos = (datas[0] >> 3) & 0x0F;
				pos += packedSize[packedPos] + 1;
				frameCount++;
			}

			// Trace: a 70-byte file with two type-7 frames visits pos 6, 38 and 70. The read at 70
			// fails, so duration becomes (70 - 6) / 650 = 0, then 0 + 2 * 20 = 40 ms. If a jump
			// passes the length instead, duration keeps its starting -1.
			duration += frameCount * 20;// 帧数*20
		} finally {
			if (randomAccessFile != null) {
				randomAccessFile.close();
			}
		}
		return duration;
	}
}
