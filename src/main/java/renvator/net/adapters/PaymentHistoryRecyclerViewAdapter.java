/*
 * Binds an array of PaymentHistory records to RecyclerView rows, each showing amount, reference
 * and date behind a bold label. A row tap goes to the HistoryFragment listener together with the
 * history type given at construction. The array is used as is: its length is the item count and
 * positions index it directly.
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
import renvator.net.models.PaymentHistory;

public class PaymentHistoryRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Passed back unchanged with every tap so the listener knows which history list the row came
     * from.
     */
    private String mType;
    private final PaymentHistory[] mValues;
    private final HistoryFragment.OnListFragmentInteractionListener mListener;

    public PaymentHistoryRecyclerViewAdapter(String type, PaymentHistory[] items,
                                             HistoryFragment.OnListFragmentInteractionListener listener) {
        mType = type;
        mValues = items;
        mListener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final PaymentHistory value = mValues[position];

        // The cast holds because onCreateViewHolder only ever creates this adapter's ViewHolder.
        ViewHolder viewHolderBody = (ViewHolder) holder;

        // The value is appended to HTML text, so an amount of 1000.00 shows as 'Amount: 1000.00'
        // with the label in bold.
        viewHolderBody.mAmountView.setText(Html.fromHtml("<b>Amount</b>: " + value.amount));
        viewHolderBody.mReferenceView.setText(Html.fromHtml("<b>Reference</b>: " + value.reference));
        viewHolderBody.mDateView.setText(Html.fromHtml("<b>Date</b>: " + value.date));

        viewHolderBody.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With a null listener a tap does nothing instead of throwing.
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

    public class ViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mAmountView;
        public final TextView mReferenceView;
        public final TextView mDateView;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mAmountView = (TextView) view.findViewById(R.id.amountView);
            mReferenceView = (TextView) view.findViewById(R.id.referenceView);
            mDateView = (TextView) view.findViewById(R.id.dateView);
        }
    }
}
