/*
 * Activity base that shows hello, update and in-app messages as DialogMessageFragment popups. Each
 * show method returns early unless the app state is ready. It then picks the text, marks the
 * message shown, builds the dialog and passes it to showPopup. The "New" entry points show only
 * unseen content. The "All" entry points show the current content whether or not it was seen.
 */
package com.obnomex.epaper.base;

import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import com.obnomex.epaper.DialogMessageFragment;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.P4PActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageManager;
import com.obnomex.p4p.model.AppMessages;

import de.oblelia.epaper.R;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseActivity extends P4PActivity {

	/**
	 * With runNew true, the text shows only if hasNewHello reports it. With false, it shows
	 * regardless. The hello is marked shown before the empty-text check, so an empty text is still
	 * consumed.
	 */
	public void showHelloMessages(boolean runNew) {
		AppState state = App.get().getAppState();
		if(state == null || !state.isReady())
			return;

		AppMessages appMessages = App.get().getAppState().getConfig().getAppMessages();
		if(appMessages == null || (runNew && !appMessages.hasNewHello()))
			return;
		String text = appMessages.getHelloText();

		appMessages.markHelloShown();
		if(text == null || text.length() <= 0)
			return;

		DialogMessageFragment dialog = DialogMessageFragment.createMessage(getResources().getString(R.string.hello_message_settings_button), null, text, null);
		showPopup(dialog);
	}

	/**
	 * Same flow as the hello message, using the update text, its new flag and the update title
	 * string.
	 */
	public void showUpdateMessage(boolean runNew) {
		AppState state = App.get().getAppState();
		if(state == null || !state.isReady())
			return;

		AppMessages appMessages = App.get().getAppState().getConfig().getAppMessages();
		if(appMessages == null || (runNew && !appMessages.hasNewUpdate()))
			return;
		String text = appMessages.getUpdateText();

		appMessages.markUpdateShown();
		if(text == null || text.length() <= 0)
			return;

		DialogMessageFragment dialog = DialogMessageFragment.createMessage(getResources().getString(R.string.update_message), null, text, null);
		showPopup(dialog);
	}

	/**
	 * Adding the transaction to the back stack lets a back press remove the popup through the
	 * fragment manager. A null popup is ignored.
	 */
	public void showPopup(BasePopupFragment popup) {
		if(popup != null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			transaction.addToBackStack(null);
			popup.show(transaction, "bigPopup");
		}
	}

	@Override
	public void layoutShowAllHelloMessages(View v) {
		showHelloMessages(false);
		showUpdateMessage(false);
	}

	@Override
	public void layoutShowNewHelloMessages(View v) {
		showHelloMessages(true);
		showUpdateMessage(true);
	}

	@Override
	public void layoutShowAllInappMessages(View v) {
		AppState state = App.get().getAppState();
		if(state == null || !state.isReady())
			return;

		// Only the first message is shown and marked shown, and the rest are left as they are.
		ArrayList<InappMessage> messages = InappMessageManager.getInstance().getAllMessages();
		if(messages == null || messages.size() <= 0)
			return;

		InappMessage primaryMessage = messages.get(0);
		InappMessageManager.getInstance().markShown(null, primaryMessage);
		String htmlMessage = null;
		String plainMessage = null;

		// An HTML message prefers its HTML and falls back to its text, which is then passed as
		// HTML. A PLAIN message passes its text as plain. Any other type yields a dialog with both
		// bodies null.
		if(primaryMessage.getType().equals("HTML")) {
			htmlMessage = primaryMessage.getHtml();
			if(htmlMessage == null)
				htmlMessage = primaryMessage.getText();
		} else if(primaryMessage.getType().equals("PLAIN")) {
			plainMessage = primaryMessage.getText();
		}

		DialogMessageFragment dialog = DialogMessageFragment.createMessage(getResources().getString(R.string.menu_inappmessage_button), plainMessage, htmlMessage, null);
		showPopup(dialog);
	}

	@Override
	public void layoutShowNewInappMessages(View v) {
		AppState state = App.get().getAppState();
		if(state == null || !state.isReady())
			return;

		ArrayList<InappMessage> messages = InappMessageManager.getInstance().getNewMessages();
		// COUPON messages are removed from the list in place before the first remaining message is
		// chosen.
		Iterator<InappMessage> i = messages.iterator();
		while(i.hasNext()) {
			InappMessage message = i.next();
			if(message.getType().equals("COUPON"))
				i.remove();
		}
		if(messages.size() <= 0)
			return;

		InappMessage primaryMessage = messages.get(0);
		InappMessageManager.getInstance().markShown(null, primaryMessage);
		String htmlMessage = null;
		String plainMessage = null;

		if(primaryMessage.getType().equals("HTML")) {
			htmlMessage = primaryMessage.getHtml();
			if(htmlMessage == null)
				htmlMessage = primaryMessage.getText();
		} else if(primaryMessage.getType().equals("PLAIN")) {
			plainMessage = primaryMessage.getText();
		}

		DialogMessageFragment dialog = DialogMessageFragment.createMessage(getResources().getString(R.string.menu_inappmessage_button), plainMessage, htmlMessage, null);
		showPopup(dialog);
	}
}
