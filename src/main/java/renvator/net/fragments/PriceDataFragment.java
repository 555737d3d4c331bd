package renvator.net.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;

import renvator.net.R;
import renvator.net.adapters.PricingRecyclerViewAdapter;
import renvator.net.models.Pricing;
import renvator.net.utils.AssetsHelper;
import renvator.net.views.ItemOffsetDecoration;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class PriceDataFragment extends Fragment {

    private OnListFragmentInteractionListener mListener;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PriceDataFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_price_data, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = getActivity();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            recyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(),R.dimen.spacing_cards));
            recyclerView.setAdapter(new PricingRecyclerViewAdapter(getPricing(), mListener));
        }
        getActivity().setTitle(R.string.pricing);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(Pricing item);
    }

    private Pricing[] getPricing(){
        String pricingData = AssetsHelper.getString(getActivity(),"pricing.json");
        Gson gson = new Gson();
        return gson.fromJson(pricingData, Pricing[].class);
    }
}
