/*
 * Binds an array of DeliveryHistory records to item_message_history rows, showing sender, a
 * colour-coded status, message, length and a block of price, dates, class and mobile as small HTML
 * labels. A tap on a row hands the adapter's type string and that record to HistoryFragment's
 * listener when one was given.
 */
package renvator.net.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import renvator.net.R;
import renvator.net.fragments.HistoryFragment;
import renvator.net.models.DeliveryHistory;

public class DeliveryHistoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed back unchanged on every click, so the listener knows which history list the record
     * came from.
     */
    private String mType;
    /**
     * Fixed-size array; getItemCount returns its length, and onBindViewHolder indexes it directly
     * by position.
     */
    private final DeliveryHistory[] mValues;
    private final HistoryFragment.OnListFragmentInteractionListener mListener;

    public DeliveryHistoryRecyclerViewAdapter(String type, DeliveryHistory[] items,
                                              HistoryFragment.OnListFragmentInteractionListener listener) {
        mType = type;
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_message_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final DeliveryHistory value = mValues[position];

        // Safe cast only because onCreateViewHolder always returns this adapter's ViewHolder.
        ViewHolder viewHolderBody = (ViewHolder) holder;

        // Status colour is chosen by substring: "DELIVERED" or "ANSWERED" gives green, else
        // "FAILED" gives red, else black. The green test runs first, so a status containing both
        // "DELIVERED" and "FAILED" shows green.
        String color = "black";

        if (value.status.contains("DELIVERED") || value.status.contains("ANSWERED")) {
            color = "green";
        } else if (value.status.contains("FAILED")) {
            color = "red";
        }

        viewHolderBody.mSenderNameView.setText(value.sender);

        // The status line goes into the view with id sendDateView; the send date appears in the
        // price block instead.
        viewHolderBody.mDateView.setText(Html.fromHtml("" +
                "<b>Status</b>: <font color=\"" + color + "\">"
                + value.status + "</font>"));

        viewHolderBody.mMessageView.setText(Html.fromHtml("<b>Message</b>: " + value.message));

        viewHolderBody.mLengthView.setText(Html.fromHtml("<b>Length</b>: " + value.length));


        // Five labelled lines joined with <br/> so that a single TextView shows them all.
        viewHolderBody.mPriceView.setText(Html.fromHtml("" +
                "<b>Price</b>: " + value.price + "<br/>" +
                "<b>Send Date</b>: " + value.send_date + "<br/>" +
                "<b>Class:</b> " + value.mClass + "<br/>" +
                "<b>Date:</b> " + value.date + "<br/>" +
                "<b>Mobile:</b> " + value.mobile));

        // The listener is checked on each click, so rows stay clickable but do nothing when no
        // listener was given.
        viewHolderBody.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    mListener.onListFragmentInteraction(mType, value);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length;
    }

    /**
     * Caches the row's view lookups once per inflated row so that rebinding does no findViewById
     * calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mSenderNameView;
        public final TextView mDateView;
        public final TextView mMessageView;
        public final TextView mLengthView;
        public final TextView mPriceView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mSenderNameView = (TextView) view.findViewById(R.id.senderNameView);
            mDateView = (TextView) view.findViewById(R.id.sendDateView);
            mMessageView = (TextView) view.findViewById(R.id.messageView);
            mLengthView = (TextView) view.findViewById(R.id.lengthView);
            mPriceView = (TextView) view.findViewById(R.id.priceView);
        }
    }
}
