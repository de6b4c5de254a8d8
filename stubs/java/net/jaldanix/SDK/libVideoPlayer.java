/*
 * Plain stand-in for the maker's native video decoder libVideoPlayer, which can't be had. It decodes no
 * stream: for each instance that plays, a thread hands generated frames (RGB565, FRAME_WIDTH x FRAME_HEIGHT)
 * to SDKInterface.stcVideoCB, about ten a second (one a second when full decode is off, none while paused),
 * and silent 16-bit PCM to SDKInterface.stcAudioCB, until the instance is stopped or SDKCleanup is called.
 */
package net.jaldanix.SDK;

import java.util.HashMap;
import java.util.Map;

public class libVideoPlayer {
	public static final int FRAME_WIDTH = 160;
	public static final int FRAME_HEIGHT = 120;
	private static final int SAMPLE_RATE = 8000;

	private final SDKInterface m_pSDK;
	private final Map<Integer, Decoder> m_mapDecoders = new HashMap<Integer, Decoder>();
	private int m_nLastInstance = 0;
	private boolean m_bInit = false;

	public libVideoPlayer(SDKInterface sdk) {
		m_pSDK = sdk;
	}

	/** The player plays only between InitSDK and SDKCleanup. */
	public synchronized void InitSDK() {
		m_bInit = true;
	}

	/** Starts decoding the device's stream; the instance that the callbacks carry, -1 before InitSDK. */
	public synchronized int Play(String szDeviceID, boolean bViaIP) {
		if (!m_bInit) {
			return -1;
		}
		Decoder decoder = new Decoder(++m_nLastInstance);
		m_mapDecoders.put(decoder.nInstance, decoder);
		decoder.start();
		return decoder.nInstance;
	}

	public synchronized void Stop(int nInstance) {
		Decoder decoder = m_mapDecoders.remove(nInstance);
		if (decoder != null) {
			decoder.bRunning = false;
		}
	}

	public synchronized void Pause(int nInstance, boolean bPause) {
		Decoder decoder = m_mapDecoders.get(nInstance);
		if (decoder != null) {
			decoder.bPaused = bPause;
		}
	}

	public synchronized void SetFullDecode(int nInstance, boolean bFull) {
		Decoder decoder = m_mapDecoders.get(nInstance);
		if (decoder != null) {
			decoder.bFullDecode = bFull;
		}
	}

	public synchronized void SDKCleanup() {
		m_bInit = false;
		for (Decoder decoder : m_mapDecoders.values()) {
			decoder.bRunning = false;
		}
		m_mapDecoders.clear();
	}

	private class Decoder extends Thread {
		final int nInstance;
		volatile boolean bRunning = true;
		volatile boolean bPaused = false;
		volatile boolean bFullDecode = true;

		Decoder(int nInstance) {
			super("libVideoPlayer-" + nInstance);
			this.nInstance = nInstance;
			setDaemon(true);
		}

		@Override
		public void run() {
			byte[] frame = new byte[FRAME_WIDTH * FRAME_HEIGHT * 2];
			byte[] pcm = new byte[SAMPLE_RATE / 10 * 2];
			for (int nFrame = 0; bRunning; nFrame++) {
				if (!bPaused) {
					// a bar that moves across a grey picture
					java.util.Arrays.fill(frame, (byte) 0x84);
					for (int y = 0; y < FRAME_HEIGHT; y++) {
						int x = (nFrame * 4 + y) % FRAME_WIDTH;
						frame[(y * FRAME_WIDTH + x) * 2] = (byte) 0xFF;
						frame[(y * FRAME_WIDTH + x) * 2 + 1] = (byte) 0xFF;
					}
					m_pSDK.stcVideoCB(nInstance, frame, frame.length, FRAME_WIDTH, FRAME_HEIGHT);
					m_pSDK.stcAudioCB(nInstance, pcm, pcm.length, SAMPLE_RATE * 16, 16, SAMPLE_RATE);
				}
				try {
					Thread.sleep(bFullDecode ? 100 : 1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}
}
