/*
 * A RatingManager whose feedback step opens a feedback email, using the rate-email subject string,
 * through MenuMainFragment.
 */
package com.obnomex.epaper.gui;

import android.app.Activity;

import com.obnomex.epaper.menu.MenuMainFragment;
import com.obnomex.uilib.RatingManager;

import de.oblelia.epaper.R;

public class RateEmailDialog extends RatingManager {
	public RateEmailDialog(Activity base)
	{
		super(base);
	}

	@Override
	protected void sendFeedback()
	{
		MenuMainFragment.sendFeedbackEmail(getActivity(),getActivity().getString(R.string.rate_email_subject));
	}
}
