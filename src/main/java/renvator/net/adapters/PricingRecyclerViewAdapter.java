/*
 * Binds an array of Pricing records to item_pricing rows: the network name as plain text, a
 * "Country: " line, and an HTML block listing currency, text price and call price. A tap on a row
 * hands that Pricing to PriceDataFragment's listener when one was given. The row count is the
 * array length, fixed when the adapter is built.
 */
package renvator.net.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import renvator.net.R;
import renvator.net.fragments.PriceDataFragment;
import renvator.net.models.Pricing;

public class PricingRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Pricing[] mValues;
    private final PriceDataFragment.OnListFragmentInteractionListener mListener;

    public PricingRecyclerViewAdapter(Pricing[] items,
                                      PriceDataFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_pricing, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Indexed directly by position; the array is never changed after construction, so position
        // stays below mValues.length.
        final Pricing pricing = mValues[position];

        ViewHolder viewHolderBody = (ViewHolder) holder;

        viewHolderBody.mNetworkView.setText(pricing.network);

        // Plain text with no HTML parsing, unlike the body below.
        viewHolderBody.mCountryView.setText("Country: " + pricing.country);

        // Three bold-labelled lines joined with <br/> and rendered through Html.fromHtml into one
        // TextView.
        String bodyHTML = "<b>Currency</b>: " + pricing.currency +
                "<br/><b>Text</b>: " + pricing.text + "<br/>" +
                "<b>Call</b>: " + pricing.call;

        viewHolderBody.mBodyView.setText(Html.fromHtml(bodyHTML));

        viewHolderBody.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored when the adapter was built without a listener.
                if (null != mListener) {
                    mListener.onListFragmentInteraction(pricing);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length;
    }

    /**
     * Holds the network, country and body views of an item_pricing row, found once when the row is
     * inflated.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mNetworkView;
        public final TextView mCountryView;
        public final TextView mBodyView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mNetworkView = (TextView) view.findViewById(R.id.networkView);
            mCountryView = (TextView) view.findViewById(R.id.countryView);
            mBodyView = (TextView) view.findViewById(R.id.bodyView);
        }
    }
}
