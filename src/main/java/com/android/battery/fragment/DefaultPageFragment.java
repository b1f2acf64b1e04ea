/*
 * A page of the home pager that only inflates fragment_default_page. Passing false leaves
 * attaching the view to the fragment manager, which adds it to the container itself.
 */
package com.android.battery.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.infosec.cooler.R;

public class DefaultPageFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_default_page, container, false);
    }
}
