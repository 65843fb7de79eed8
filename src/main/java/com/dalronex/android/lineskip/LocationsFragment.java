package com.dalronex.android.lineskip;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

// SCAFFOLD: to be written (see its issue).
public class LocationsFragment extends Fragment {
    public static LocationsFragment newInstance(int sectionNumber) {
        LocationsFragment fragment = new LocationsFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    public void deleteLocationAt(int index) {
    }
}
