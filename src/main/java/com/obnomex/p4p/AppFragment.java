package com.obnomex.p4p;

import androidx.fragment.app.Fragment;

/**
 * Base of the screens the main activity shows in its content area.
 */
public abstract class AppFragment extends Fragment {
}
