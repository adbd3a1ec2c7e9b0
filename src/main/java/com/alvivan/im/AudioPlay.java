/*
 * Plays a WAV file through an Android AudioTrack on a background thread. Play stores the path,
 * sets the busy flag and starts a thread that runs run. run opens the file, parses the RIFF/WAVE
 * header from a marked stream that is then rewound, skips the 44 header bytes and streams the rest
 * in 8192-byte chunks. Header integers are read little-endian, while four-character tags are
 * packed big-endian so they can be compared with Tag. run clears isPlaying before returning, so a
 * later Play can start.
 */
package com.alvivan.im;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioPlay implements Runnable {

	private String audioPath;
	private boolean isPlaying = false;

	/**
	 * Packs four characters with the first in the top byte, so Tag('R','I','F','F') equals what
	 * ReadTag builds from the bytes "RIFF" in file order.
	 */
	private int Tag(char byte1, char byte2, char byte3, char byte4) {
		return ((byte1) << (8 * 3)) | ((byte2) << (8 * 2)) | ((byte3) << (8 * 1)) | ((byte4) << (8 * 0));
	}

	/**
	 * On a read error it returns whatever bytes were assembled before the failure.
	 */
	private int ReadTag(DataInputStream dis) {
		int tag = 0;

		try {
			tag = (tag << 8) | dis.readByte();
			tag = (tag << 8) | dis.readByte();
			tag = (tag << 8) | dis.readByte();
			tag = (tag << 8) | dis.readByte();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return tag;
	}

	/**
	 * Little-endian: the bytes 44 AC 00 00 give 0xAC44 = 44100.
	 */
	private int ReadInt32(DataInputStream dis) {
		int value = 0;

		try {
			value |= (dis.readUnsignedByte() << 0);
			value |= (dis.readUnsignedByte() << 8);
			value |= (dis.readUnsignedByte() << 16);
			value |= (dis.readUnsignedByte() << 24);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	/**
	 * Little-endian and unsigned, from 0 to 65535: the bytes 10 00 give 16.
	 */
	private int ReadInt16(DataInputStream dis) {
		int value = 0;

		try {
			value |= (dis.readUnsignedByte() << 0);
			value |= (dis.readUnsignedByte() << 8);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return value;
	}

	public class WavHeader {
		public int format = 0;
		public int sampleRate = 0;
		public int bitsPerSample = 0;
		public int channels = 0;
		public int byteRate = 0;
		public int blockAlign = 0;
	}

	private boolean ReadWAVHeader(DataInputStream dis, WavHeader wavHeader) {
		try {
			// A stream with 44 or fewer bytes available is rejected, because it cannot hold a
			// header plus any audio.
			if (dis.available() <= 0x2C)
				return false;

			// The mark lets reset() rewind to the start after parsing, so the caller skips the
			// 0x2C header bytes from the first byte of the file and plays only the data.
			dis.mark(Integer.MAX_VALUE);

			int tag = ReadTag(dis);
			int length = ReadInt32(dis);

			// The RIFF length must cover at least the 4-byte WAVE tag that follows.
			if (tag != Tag('R', 'I', 'F', 'F') || length < 4)
				return false;

			tag = ReadTag(dis);

			if (tag != Tag('W', 'A', 'V', 'E'))
				return false;

			tag = ReadTag(dis);
			int sublength = ReadInt32(dis);

			// Only a fmt chunk placed directly after WAVE is parsed. Otherwise the fields stay 0,
			// and run rejects the file because sampleRate is 0.
			if (tag == Tag('f', 'm', 't', ' ')) {
				if (sublength < 16)
					return false;

				wavHeader.format = ReadInt16(dis);
				wavHeader.channels = ReadInt16(dis);
				wavHeader.sampleRate = ReadInt32(dis);
				wavHeader.byteRate = ReadInt32(dis);
				wavHeader.blockAlign = ReadInt16(dis);
				wavHeader.bitsPerSample = ReadInt16(dis);
			}

			dis.reset();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public void Play(String path) {
		// A call made while playback is still running is ignored rather than queued.
		if (isPlaying)
			return;
		audioPath = path;
		isPlaying = true;
		Thread thread = new Thread(this);
		thread.start();
	}

	public void run() {
		File file = new File(audioPath);

		if (!file.exists()) {
			Log.e("AudioPlay", "record fils not exist");
			isPlaying = false;
			return;
		}

		InputStream is = null;

		try {
			is = new FileInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();

			Log.e("AudioPlay", "play audio open file error");
		}

		BufferedInputStream bis = new BufferedInputStream(is);
		DataInputStream dis = new DataInputStream(bis);

		WavHeader wavHeader = new WavHeader();
		boolean ret = ReadWAVHeader(dis, wavHeader);

		if (!ret || wavHeader.sampleRate == 0 || wavHeader.channels == 0
				|| (wavHeader.bitsPerSample != 8 && wavHeader.bitsPerSample != 16)) {
			Log.e("AudioPlay", "read wav file failed");
			try {
				dis.close();
				bis.close();
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			isPlaying = false;
			return;
		}

		// AudioTrack config
		int audioFormat = AudioFormat.ENCODING_DEFAULT;

		// Only 8 or 16 bits get here; any other bit depth is rejected above.
		if (wavHeader.bitsPerSample == 8) {
			audioFormat = AudioFormat.ENCODING_PCM_8BIT;
		} else if (wavHeader.bitsPerSample == 16) {
			audioFormat = AudioFormat.ENCODING_PCM_16BIT;
		}

		// Any other channel count keeps CHANNEL_OUT_MONO.
		int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

		if (wavHeader.channels == 2) {
			channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
		}

		// The same 8192 bytes serve as the AudioTrack buffer size and as the read chunk size.
		int bufferSize = 8192;
		byte[] buffer = new byte[bufferSize];

		AudioTrack audioTrack = null;

		try {
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, wavHeader.sampleRate, channelConfig,
					audioFormat, bufferSize, AudioTrack.MODE_STREAM);

			audioTrack.play();

			int readBytes = 0;

			// The data is taken to start at 0x2C: 12 bytes of RIFF/WAVE, plus 8 + 16 bytes of fmt
			// chunk, plus 8 bytes of data chunk header.
			dis.skipBytes(0x2C);

			while (dis.available() > 0) {
				// A read can return fewer bytes than bufferSize, so only readBytes bytes are
				// written.
				readBytes = dis.read(buffer, 0, bufferSize);

				// In MODE_STREAM, write blocks until the data is queued, which paces this loop to
				// the playback rate.
				audioTrack.write(buffer, 0, readBytes);
			}

			audioTrack.stop();
		} catch (IOException e) {
			e.printStackTrace();

			Log.e("SpeechRecord", "read file error");
		} catch (RuntimeException e) {
			e.printStackTrace();

			Log.e("AudioPlay", "play audio track error");
		} finally {
			try {
				dis.close();
				bis.close();
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// release() also stops a track that an error left playing.
		if (audioTrack != null)
			audioTrack.release();

		isPlaying = false;
		
	}
}
