/*
 * Ties one SurfaceView to one playing instance of the SDK's media layer. Play starts an instance
 * for a device, and the callbacks OnVideoDecode and OnAudioDecode take that instance's frames and
 * sound. OnTimeCheckFPS turns the frames counted since its last call into m_nFPS. Release sets
 * m_nInstance to -1, after which callbacks for the old instance are dropped. Pause and full-decode
 * settings are stored, so they carry over to the next Play.
 */
package net.jaldanix.SDK;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.nio.ByteBuffer;

/**
 * One live view: plays one device through libVideoPlayer and draws its frames onto its surface, or onto
 * the FullScreen surface while it is the single view.
 */
public class PlayView {
	private SDKInterface m_pSDK;
	public SurfaceView m_pSurface = null;
	public boolean m_bFullScreen = false;
	public DeviceDetailInfo m_pCurrDevice = null;
	/**
	 * -1 while nothing plays; volatile, so a change made by Play or Release is seen by readers on
	 * any thread.
	 */
	public volatile int m_nInstance = -1;
	/** Frames per second, as the last OnTimeCheckFPS counted them. */
	public int m_nFPS = 0;
	private boolean m_bViaIP = false;
	private boolean m_bFullDecode = true;
	private boolean m_bPaused = false;
	private int m_nFrames = 0;
	private long m_lLastCheck = System.currentTimeMillis();
	private AudioTrack m_pAudio = null;
	private final Paint m_pPaint = new Paint();

	public PlayView(SDKInterface sdk) {
		m_pSDK = sdk;
		m_pPaint.setColor(Color.YELLOW);
		m_pPaint.setTextSize(24);
	}

	public void Init(SurfaceView pSurface, boolean bViaIP) {
		m_pSurface = pSurface;
		m_bViaIP = bViaIP;
	}

	/** Plays the device at index nChannel of m_DeviceDetailArray, in place of what played before. */
	public void Play(int nChannel) {
		// An index outside the device list, or no media layer, leaves the current instance
		// playing.
		if (nChannel < 0 || nChannel >= m_pSDK.m_DeviceDetailArray.size() || m_pSDK.m_pMedia == null) {
			return;
		}
		Release();
		m_pCurrDevice = (DeviceDetailInfo) m_pSDK.m_DeviceDetailArray.get(nChannel);
		m_nInstance = m_pSDK.m_pMedia.Play(m_pCurrDevice.ID, m_bViaIP);
		// The stored settings are applied to the new instance, so a view paused before Play starts
		// out paused.
		m_pSDK.m_pMedia.SetFullDecode(m_nInstance, m_bFullDecode);
		m_pSDK.m_pMedia.Pause(m_nInstance, m_bPaused);
	}

	/** Makes this the focused view, whose device PTZ commands and audio go to. */
	public void DoFoces() {
		m_pSDK.m_pCurrPlayView = this;
	}

	public void SetFullDecode(boolean bFullDecode) {
		m_bFullDecode = bFullDecode;
		if (m_pSDK.m_pMedia != null) {
			m_pSDK.m_pMedia.SetFullDecode(m_nInstance, bFullDecode);
		}
	}

	public void PauseVideo() {
		setPaused(true);
	}

	public void ResumeVideo() {
		setPaused(false);
	}

	private void setPaused(boolean bPaused) {
		m_bPaused = bPaused;
		if (m_pSDK.m_pMedia != null) {
			m_pSDK.m_pMedia.Pause(m_nInstance, bPaused);
		}
	}

	public void SetVisible(boolean bVisible) {
		m_pSurface.setVisibility(bVisible ? View.VISIBLE : View.GONE);
	}

	public void OnVideoDecode(int nInstance, byte[] frame, int size, int w, int h) {
		if (nInstance != m_nInstance) {
			return;
		}
		// Counted under the same lock that OnTimeCheckFPS holds while it reads and resets the
		// count.
		synchronized (this) {
			m_nFrames++;
		}
		SurfaceView target = (m_bFullScreen && m_pSDK.m_pFullScreen != null) ? m_pSDK.m_pFullScreen.m_pSurface : m_pSurface;
		SurfaceHolder holder = target.getHolder();
		Canvas canvas = holder.lockCanvas();
		// lockCanvas gives null while the surface isn't ready; the frame is then counted but not
		// drawn.
		if (canvas == null) {
			return;
		}
		try {
			// RGB_565 takes 2 bytes a pixel, so frame must hold at least w*h*2 bytes, e.g. 614400
			// for 640x480.
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
			bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(frame, 0, size));
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
			if (m_pSDK.m_bShowFPS) {
				canvas.drawText(m_nFPS + " fps", 10, 30, m_pPaint);
			}
		} finally {
			// In finally, so a failed conversion still unlocks and posts the canvas.
			holder.unlockCanvasAndPost(canvas);
		}
	}

	public synchronized void OnAudioDecode(int nInstance, byte[] bBuffer, int size, int nBitRate, int nBitPerSample, int nSampleRate) {
		if (nInstance != m_nInstance || !m_pSDK.m_bEnableAudio) {
			return;
		}
		// The track is made from the first buffer's format and kept until Release. Its buffer is
		// at least four audio buffers, e.g. 640-byte buffers with a minimum of 1024 give 2560.
		if (m_pAudio == null) {
			int nEncoding = nBitPerSample == 8 ? AudioFormat.ENCODING_PCM_8BIT : AudioFormat.ENCODING_PCM_16BIT;
			int nMinBuffer = AudioTrack.getMinBufferSize(nSampleRate, AudioFormat.CHANNEL_OUT_MONO, nEncoding);
			m_pAudio = new AudioTrack(AudioManager.STREAM_MUSIC, nSampleRate, AudioFormat.CHANNEL_OUT_MONO,
					nEncoding, Math.max(nMinBuffer, size * 4), AudioTrack.MODE_STREAM);
			m_pAudio.play();
		}
		m_pAudio.write(bBuffer, 0, size);
	}

	/** Frames per second since the last check. */
	public synchronized void OnTimeCheckFPS() {
		long now = System.currentTimeMillis();
		if (now > m_lLastCheck) {
			// e.g. 25 frames over 1000 ms give 25, and 12 frames over 2000 ms give 6. The long
			// multiply avoids int overflow, and the now > m_lLastCheck test avoids dividing by
			// zero.
			m_nFPS = (int) (m_nFrames * 1000L / (now - m_lLastCheck));
			m_nFrames = 0;
			m_lLastCheck = now;
		}
	}

	/** Stops the instance and the audio. */
	public synchronized void Release() {
		if (m_pSDK.m_pMedia != null && m_nInstance > 0) {
			m_pSDK.m_pMedia.Stop(m_nInstance);
		}
		// Set even when nothing was stopped, so frames still arriving for the old instance are
		// dropped.
		m_nInstance = -1;
		if (m_pAudio != null) {
			m_pAudio.release();
			m_pAudio = null;
		}
	}
}
