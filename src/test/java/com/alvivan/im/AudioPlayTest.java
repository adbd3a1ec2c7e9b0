/*
 * Robolectric tests for AudioPlay.Play(path). Each test writes a WAV file to a temporary folder,
 * calls Play, and watches the resulting AudioTrack through a shadow audio-data listener that
 * records every track and every byte written. The listener blocks on a latch, so a test can hold a
 * playback in the middle of a write. played() polls until the last recorded track is stopped and
 * then checks that only one track was made.
 */
package com.alvivan.im;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AudioPlayTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/**
	 * A copy-on-write list, because the listener adds tracks from the writing thread while the
	 * test thread polls the list.
	 */
	private final List<AudioTrack> tracks = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream written = new ByteArrayOutputStream();
	/**
	 * A count of 0 lets await() return at once; playWhilePlayingIsDropped swaps in a count of 1 to
	 * stall the first write until countDown.
	 */
	private CountDownLatch hold = new CountDownLatch(0);

	@Before
	public void listen() {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// The listener fires once per write call, so each track is recorded only once;
			// played() relies on this when it expects a single track.
			if (!tracks.contains(track))
				tracks.add(track);
			written.write(data, 0, data.length);
			try {
				hold.await();
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Writes a canonical 44-byte header, then dataLength bytes counting up. */
	private String wav(int bits, int channels, int rate, int dataLength) throws Exception {
		// For 16-bit stereo at 22050 Hz this gives a block of 2*16/8 = 4 bytes and a byte rate of
		// 22050*4 = 88200.
		int blockAlign = channels * bits / 8;
		ByteBuffer b = ByteBuffer.allocate(44 + dataLength).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size is the file length minus the 8 bytes of "RIFF" and this field itself.
		b.put("RIFF".getBytes()).putInt(36 + dataLength).put("WAVE".getBytes());
		b.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) channels).putInt(rate)
				.putInt(rate * blockAlign).putShort((short) blockAlign).putShort((short) bits);
		b.put("data".getBytes()).putInt(dataLength);
		// Non-zero, ordered bytes let assertArrayEquals catch header bytes that were played or
		// data that was skipped or reordered.
		for (int i = 0; i < dataLength; i++)
			b.put((byte) (i + 1));
		File file = dir.newFile();
		Files.write(file.toPath(), b.array());
		return file.getPath();
	}

	private static byte[] dataOf(String path) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		// Skips exactly the 44 header bytes that wav() writes.
		return Arrays.copyOfRange(bytes, 44, bytes.length);
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!done.getAsBoolean()) {
			// Fails after 5 seconds instead of hanging the run.
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	/** Waits until the last track is stopped, that is until its run() has played it through. */
	private AudioTrack played() throws InterruptedException {
		await(() -> !tracks.isEmpty()
				&& tracks.get(tracks.size() - 1).getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
		assertEquals(1, tracks.size());
		return tracks.get(0);
	}

	/** Plays a file through Play(path) and checks the track's set-up and that it got just the data. */
	private void assertPlays(int bits, int channels, int rate, int encoding) throws Exception {
		String path = wav(bits, channels, rate, 10000);
		new AudioPlay().Play(path);

		AudioTrack track = played();
		assertEquals(rate, track.getSampleRate());
		assertEquals(channels, track.getChannelCount());
		assertEquals(encoding, track.getAudioFormat());
		assertArrayEquals(dataOf(path), written.toByteArray());
	}

	@Test
	public void playsStereo16BitFileData() throws Exception {
		assertPlays(16, 2, 22050, AudioFormat.ENCODING_PCM_16BIT);
	}

	@Test
	public void playsMono8BitFileData() throws Exception {
		assertPlays(8, 1, 8000, AudioFormat.ENCODING_PCM_8BIT);
	}

	@Test
	public void unplayableFileIsLoggedAndNotPlayed() throws Exception {
		File text = dir.newFile();
		Files.write(text.toPath(), "Plain text, long enough to pass the 44-byte size check.".getBytes());
		// Each path is paired with the log message AudioPlay is expected to emit: a missing file,
		// a text file that is not a WAV, and a 16-bit WAV at 1000 Hz.
		String[][] cases = { { dir.getRoot() + "/none.wav", "record fils not exist" },
				{ text.getPath(), "read wav file failed" }, { wav(16, 1, 1000, 100), "play audio track error" } };
		AudioPlay play = new AudioPlay();
		String good = wav(16, 1, 8000, 100);

		for (String[] c : cases) {
			// Cleared per case, so each good playback is compared on its own.
			tracks.clear();
			written.reset();
			play.Play(c[0]);
			await(() -> ShadowLog.getLogsForTag("AudioPlay").stream().anyMatch(l -> l.msg.equals(c[1])));

			// The failed run clears its flag just after logging; a Play before that is dropped.
			await(() -> {
				if (tracks.isEmpty())
					play.Play(good);
				return !tracks.isEmpty();
			});
			played();
			assertArrayEquals(dataOf(good), written.toByteArray());
		}
	}

	@Test
	public void playWhilePlayingIsDropped() throws Exception {
		hold = new CountDownLatch(1);
		String first = wav(8, 1, 8000, 100);
		AudioPlay play = new AudioPlay();
		play.Play(first);
		await(() -> !tracks.isEmpty());

		// Snapshot of live threads while the first playback is stalled inside its write.
		Set<Thread> threads = Thread.getAllStackTraces().keySet();
		play.Play(wav(16, 2, 44100, 200));
		// An unchanged thread set shows the second Play started no playback of its own.
		assertEquals("a second playback thread started", threads, Thread.getAllStackTraces().keySet());

		// Releases the stalled write so the first file plays through; the bytes written must then
		// be only its data.
		hold.countDown();
		played();
		assertArrayEquals(dataOf(first), written.toByteArray());
	}
}
