/*
 * Answers one yes/no question from a boolean app resource, read again on each isEnabled call
 * through a single eagerly created shared instance.
 */
package app.core.flags;

import com.obnomex.p4p.App;

import de.oblelia.epaper.R;

/**
 * The switch that turns off the app's reports to the message server (setting
 * "setting_push_confirmation_off").
 */
public class FeatureSwitch {

    private static final FeatureSwitch instance = new FeatureSwitch();

    public static FeatureSwitch getInstance() {
        return instance;
    }

    public boolean isEnabled() {
        return App.get().getResources().getBoolean(R.bool.setting_push_confirmation_off);
    }
}
