/*
 * Settings screen for the customer id. It shows the stored id and lets the user register a new id,
 * unregister this device, unregister all devices or mail the id. Each button shows a progress
 * overlay and starts ValidateTask, AccountCheckTask or CheckTask. The results come back through
 * onValidated, onResult or onChecked, which hide the overlay, clear the input, refresh the shown
 * id and open a success or failure dialog. Pressing the keyboard's action key takes the register
 * path.
 */
package com.obnomex.epaper.menu;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.base.ActionCallback;
import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.p4p.AccountCheckTask;
import com.obnomex.p4p.AppSettings;
import com.obnomex.p4p.CheckTask;
import com.obnomex.p4p.ServerApi;
import com.obnomex.p4p.ValidateTask;
import com.obnomex.util.gui.ViewCallback;

import de.oblelia.epaper.R;

public class AppIdFragment extends BaseChildFragment implements
    View.OnClickListener, TextView.OnEditorActionListener, ValidateTask.ValidateListener,
    AccountCheckTask.ResultListener, CheckTask.CheckListener, ViewCallback, ActionCallback {

  private Button registerButton;
  private Button unregisterButton;
  private Button unregisterAllButton;

  private Button sendEmailButton;

  private EditText idEditText;
  private TextView appIdText;

  private View progressView;

  /**
   * Hides the keyboard for the id field when the container forwards an action event.
   */
  @Override
  public void onAction() {
    hideKeyboard(idEditText);
  }

  /**
   * Receives the result of the unregister-all CheckTask; on success the shown id is read again
   * from AppSettings.
   */
  @Override
  public void onChecked(final boolean success) {
    // update view
    hideProgress();
    // Drops any pending IME composition before the field is emptied, so stale composing text does
    // not remain.
    idEditText.clearComposingText();
    idEditText.setText("");

    if (success) {
      appIdText.setText(AppSettings.getInstance().getCustomerId());
      BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdUnregisterAllDevicesSuccess).setNegativeButton(getString(R.string.ok), null).show(getActivity());
    } else {
      BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdUnregisterAllDevicesFailed).setNegativeButton(getString(R.string.ok), null).show(getActivity());
    }
  }

  @Override
  public void onClick(final View v) {
    // ACTION_SENDTO with a bare mailto: URI targets mail apps; the subject and body come from
    // string resources, with the customer id formatted into the body.
    if (v == sendEmailButton) {
      final String emailSubject = getContext().getString(R.string.settAppIdSendByMailSubject);
      final String emailText = getContext().getString(R.string.settAppIdSendByMailBody,
          (new Object[]{AppSettings.getInstance().getCustomerId()}));
      final Intent sendEmailIntent = new Intent(Intent.ACTION_SENDTO);
      sendEmailIntent.setData(Uri.parse("mailto:"));
      sendEmailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
      sendEmailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
      // The mail intent is skipped silently when the main activity is missing or finishing.
      if (getMainActivity() != null && !getMainActivity().isFinishing()) {
        try {
          getMainActivity().startActivity(sendEmailIntent);
        } catch (final ActivityNotFoundException e) {
          BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.NoEmail).setNegativeButton(getString(R.string.ok), null)
              .show(getActivity());
        }
      }
    } else if (v == registerButton) {
      final String customerId = idEditText.getText().toString();
      // Ids shorter than 10 characters are rejected before any request: a 9-character entry only
      // shows the too-short dialog, while a 10-character entry goes on to ValidateTask.
      if (customerId.length() < 10) {
        BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdEnterIdTooShort).setNegativeButton(getString(R.string.ok), null)
            .show(getActivity());
        return;
      }
      // The progress overlay stays visible until onValidated hides it.
      showProgress();
      new ValidateTask(customerId, this).execute();
    } else {
      // Unregistering asks for confirmation first; only the yes button shows progress and starts
      // AccountCheckTask, whose result arrives in onResult.
      if (v == unregisterButton) {
        BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdSureUnregisterDevice)
            .setPositiveButton(getString(R.string.yes), new Runnable() {

              @Override
              public void run() {
                showProgress();

                // send unregister request
                new AccountCheckTask(AppSettings.getInstance().getCustomerId(), AppIdFragment.this).execute();
              }
            }).setNeutralButton(getString(R.string.no), null).show(getActivity());
      } else if (v == unregisterAllButton) {
        // Same confirmation flow, but it starts CheckTask, whose result arrives in onChecked.
        BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdSureUnregisterAllDevices)
            .setPositiveButton(getString(R.string.yes), new Runnable() {

              @Override
              public void run() {
                showProgress();

                // send unregister request
                new CheckTask(AppSettings.getInstance().getCustomerId(), AppIdFragment.this).execute();
              }
            }).setNeutralButton(getString(R.string.no), null).show(getActivity());
      }
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    // attachToRoot is false because the fragment manager adds the returned view to the container
    // itself.
    final View v = inflater.inflate(R.layout.menu_appid_fragment, container, false);

    registerButton = (Button) v.findViewById(R.id.appid_registerButton);
    registerButton.setOnClickListener(this);
    sendEmailButton = (Button) v.findViewById(R.id.appid_sendEmailButton);
    sendEmailButton.setOnClickListener(this);
    unregisterButton = (Button) v.findViewById(R.id.appid_unregisterButton);
    unregisterButton.setOnClickListener(this);
    unregisterAllButton = (Button) v.findViewById(R.id.appid_unregisterAllButton);
    unregisterAllButton.setOnClickListener(this);

    idEditText = (EditText) v.findViewById(R.id.appid_editText);
    idEditText.setOnEditorActionListener(this);
    appIdText = (TextView) v.findViewById(R.id.appid_appIdTextView);

    progressView = v.findViewById(R.id.appid_progressView);

    return v;
  }

  @Override
  public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
    // Every editor action, whatever its actionId, runs the register path; returning false leaves
    // the event unconsumed, so the default handling still runs.
    onClick(registerButton);

    return false;
  }

  @Override
  public void onPause() {
    super.onPause();

    final InputMethodManager inputMethodManager =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (inputMethodManager != null) {
      // Any view in the window supplies a usable token, so appIdText serves to close the keyboard
      // opened for idEditText.
      inputMethodManager.hideSoftInputFromWindow(appIdText.getWindowToken(), 0);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Guards against AppSettings not being available yet when the screen resumes.
    if (AppSettings.getInstance() != null) {
      appIdText.setText(AppSettings.getInstance().getCustomerId());
    }
  }

  @Override
  public void hideProgress() {
    // INVISIBLE rather than GONE keeps the overlay's space in the layout.
    progressView.setVisibility(View.INVISIBLE);
  }

  /**
   * Receives the result of the single-device AccountCheckTask; it mirrors onChecked with the
   * dialogs for one device.
   */
  @Override
  public void onResult(final boolean success) {
    // update view
    hideProgress();
    idEditText.clearComposingText();
    idEditText.setText("");

    if (success) {
      appIdText.setText(AppSettings.getInstance().getCustomerId());
      BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdUnregisterDeviceSuccess).setNegativeButton(getString(R.string.ok), null).show(getActivity());
    } else {
      BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdUnregisterDeviceFailed).setNegativeButton(getString(R.string.ok), null).show(getActivity());
    }
  }

  @Override
  public void onValidated(final ServerApi.ValidateResponse result) {
    hideProgress();
    // A null response is reported with the connection-failed dialog, and the input is kept so the
    // user can retry.
    if (result == null) {
      BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.errorConnectionFailed).setNegativeButton(getString(R.string.ok), null).show(getActivity());
    } else {
      if (result.success) {
        idEditText.clearComposingText();
        idEditText.setText("");
        // The shown id is taken from the response here, whereas the unregister callbacks read it
        // from AppSettings.
        appIdText.setText(result.customerId);

        BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdDeviceRegisterSuccess).setNegativeButton(getString(R.string.ok), null).show(getActivity());
      } else {
        BaseApp.getInstance().getDialogFactory().newDialogFromRes(R.string.settAppIdDeviceRegisterFailed).setNegativeButton(getString(R.string.ok), null).show(getActivity());
      }
    }
  }

  @Override
  public void showProgress() {
    progressView.setVisibility(View.VISIBLE);
  }
}
