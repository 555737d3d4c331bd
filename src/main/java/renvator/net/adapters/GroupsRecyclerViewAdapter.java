/*
 * Binds an array of Group records to item_group rows, showing the name and description as
 * bold-labelled HTML and hiding the row's date view. A tap stamps the adapter's isGroup flag onto
 * the tapped Group and passes it to GroupsFragment's onGroupSelected, when a listener was given.
 */
package renvator.net.adapters;

import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import renvator.net.R;
import renvator.net.fragments.GroupsFragment;
import renvator.net.models.Group;

public class GroupsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Group[] mValues;
    private final GroupsFragment.OnListFragmentInteractionListener mListener;

    /**
     * Copied onto each Group as it is tapped, so the listener receives the record with isGroup
     * matching the adapter that showed it.
     */
    private boolean isGroup;

    public GroupsRecyclerViewAdapter(Group[] items,
                                     GroupsFragment.OnListFragmentInteractionListener listener,
                                     boolean isGroup) {
        mValues = items;
        mListener = listener;
        this.isGroup = isGroup;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_group, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final Group value = mValues[position];

        ViewHolder viewHolderBody = (ViewHolder) holder;

        // The group name goes into the view with id amountView, and the description into
        // referenceView.
        viewHolderBody.mAmountView.setText(Html.fromHtml("<b>Name</b>: " + value.name));
        viewHolderBody.mReferenceView.setText(Html.fromHtml("" +
                "<b>Description</b>: " + value.description));

        // GONE rather than INVISIBLE, so the unused date row takes no space.
        viewHolderBody.mDateView.setVisibility(View.GONE);

        viewHolderBody.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != mListener) {
                    // Sets the field on the Group object held in mValues itself, so the change
                    // stays on that array element after the click.
                    value.isGroup = isGroup;
                    mListener.onGroupSelected(value);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mValues.length;
    }

    /**
     * Holds the three text views of an item_group row, looked up once when the row is inflated.
     */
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
