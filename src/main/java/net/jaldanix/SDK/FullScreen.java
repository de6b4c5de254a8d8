/*
 * Holds the one surface used in single view mode and the PlayView that feeds it. A PlayView with
 * m_bFullScreen set draws into m_pSurface here instead of into its own surface.
 */
package net.jaldanix.SDK;

import android.view.SurfaceView;
import android.view.View;

/**
 * The single-view surface: it shows the frames of one PlayView (the source) while single view mode is on.
 */
public class FullScreen {
	public SurfaceView m_pSurface = null;
	public PlayView m_pSourcePlayView = null;

	/** The SDK hands itself in; the full screen needs nothing of it. */
	public FullScreen(SDKInterface sdk) {
	}

	public void Init(SurfaceView pSurface) {
		m_pSurface = pSurface;
	}

	public void SetVisible(boolean bVisible) {
		if (m_pSurface != null) {
			m_pSurface.setVisibility(bVisible ? View.VISIBLE : View.GONE);
		}
	}

	public void SetSourcePlayView(PlayView p) {
		m_pSourcePlayView = p;
	}
}
