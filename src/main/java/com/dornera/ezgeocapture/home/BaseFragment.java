package com.dornera.ezgeocapture.home;

import android.content.ContentResolver;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Common base of the main screen's list pages.
 */
public class BaseFragment extends Fragment {

    protected View m_rootView;

    protected boolean m_isInitialized = false;

    public ContentResolver getContentResolver() {
        return getActivity().getContentResolver();
    }
}
