/*
 * Settings screen for automatic deletion: a switch turns the feature on or off, and plus and minus
 * buttons change the stored count, all kept in App. Each click writes to App first and then
 * redraws from App, so the screen shows what App holds. onResume redraws both parts, so the switch
 * and count match the stored values whenever the screen comes back.
 */
package com.obnomex.epaper.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.obnomex.epaper.base.BaseChildFragment;
import com.obnomex.p4p.App;

import de.oblelia.epaper.R;

public class AutoDeleteFragment extends BaseChildFragment implements View.OnClickListener {

  private SwitchCompat autoDeleteSwitch;
  private View plusButton;
  private View minusButton;
  private TextView valueText;
  private View valueLayout;

  private void updateValueLabel() {
    final int numIssues = App.get().getAutoDeleteCount();
    // Uses the plural label only above 1: a count of 3 gets the multiple label, while 1 and also 0
    // or a negative count get the single label.
    valueText.setText(numIssues > 1 ? getString(R.string.autodelete_value_label_multiple, numIssues)
        : getString(R.string.autodelete_value_label_single, numIssues));
  }

  private void updateSwitchState() {
    final boolean enabled = App.get().isAutoDeleteEnabled();
    autoDeleteSwitch.setChecked(enabled);
    // When the feature is off, the count controls are disabled, but the label still shows the
    // stored count.
    valueLayout.setEnabled(enabled);
    minusButton.setEnabled(enabled);
    plusButton.setEnabled(enabled);
  }

  @Override
  public void onClick(final View v) {
    if (v == autoDeleteSwitch) {
      App.get().setAutoDeleteEnabled(autoDeleteSwitch.isChecked());
      updateSwitchState();
    } else if (v == plusButton) {
      // This class does no range check; the label is read back from App after the write, so it
      // shows whatever App stored.
      App.get().setAutoDeleteCount(App.get().getAutoDeleteCount() + 1);
      updateValueLabel();
    } else if (v == minusButton) {
      App.get().setAutoDeleteCount(App.get().getAutoDeleteCount() - 1);
      updateValueLabel();
    }
  }

  @Override
  public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                           final Bundle savedInstanceState) {
    final View v = inflater.inflate(R.layout.menu_autodelete_fragment, container, false);

    autoDeleteSwitch = v.findViewById(R.id.autodelete_switch);
    autoDeleteSwitch.setOnClickListener(this);
    plusButton = v.findViewById(R.id.autodelete_plusBtn);
    plusButton.setOnClickListener(this);
    minusButton = v.findViewById(R.id.autodelete_minusBtn);
    minusButton.setOnClickListener(this);
    valueText = v.findViewById(R.id.autodelete_valueTxt);
    valueLayout = v.findViewById(R.id.autodelete_valueLayout);

    return v;
  }

  @Override
  public void onResume() {
    super.onResume();
    updateSwitchState();
    updateValueLabel();
  }
}
