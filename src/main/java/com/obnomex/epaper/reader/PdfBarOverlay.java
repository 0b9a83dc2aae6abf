package com.obnomex.epaper.reader;

import android.view.View;

import com.obnomex.pdf.PdfReaderActivity;

/**
 * Progress overlay whose single and double overlays are both shown only while there is progress.
 * The overlayShown argument is not used.
 */
class PdfBarOverlay extends PdfReaderActivity.ProgressOverlay
{
	PdfBarOverlay(RZPdfReaderActivity act, int barRes, int overlayRes)
	{
		// ProgressOverlay is an inner class of PdfReaderActivity, so its constructor must be
		// called on an activity instance.
		act.super(barRes, overlayRes);
	}

	@Override
	public void updateVisibility(boolean overlayShown)
	{
		if (!hasProgress)
		{
			if (singleOverlay != null)
				singleOverlay.setVisibility(View.GONE);

			if (doubleOverlay != null)
				doubleOverlay.setVisibility(View.GONE);
		}
		else
		{
			if (singleOverlay != null)
				singleOverlay.setVisibility(View.VISIBLE);

			if (doubleOverlay != null)
				doubleOverlay.setVisibility(View.VISIBLE);
		}
	}
}
