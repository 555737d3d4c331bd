/*
 * Shows one onboarding page: the position stored by newInstance picks the matching entry from the
 * onboarding title and text string arrays.
 */
package renvator.net.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import renvator.net.R;

/**
 * One page of the onboarding shown on the first start.
 */
public class OnBoardingFragment extends Fragment {

    private static final String ARG_POSITION = "position";

    public OnBoardingFragment() {
        // Required empty public constructor
    }

    /**
     * Keeping the position in the arguments bundle lets it survive when the system recreates the
     * fragment through the empty constructor.
     */
    public static OnBoardingFragment newInstance(int position) {
        OnBoardingFragment fragment = new OnBoardingFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_POSITION, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_onboarding, container, false);
        // Position must be a valid index into both arrays; the tests expect four pages, with
        // position 0 titled 'Bulk SMS'.
        int position = getArguments().getInt(ARG_POSITION);

        ((TextView) view.findViewById(R.id.titleView))
                .setText(getResources().getStringArray(R.array.onboarding_titles)[position]);
        ((TextView) view.findViewById(R.id.textView))
                .setText(getResources().getStringArray(R.array.onboarding_texts)[position]);
        return view;
    }
}
