/*
 * Loads the user's groups from the server and lists them, or shows one status message instead of
 * the list. onCreateView finds the list, loading and message views and then calls init, which
 * posts the credentials with the action "groups" through OkHttp. Its callbacks arrive on a worker
 * thread and hop to the UI thread to switch views. A JSON error object, an empty array or a parse
 * failure each become a message, while a non-empty array fills the adapter. The host activity,
 * required in onAttach, receives group selections through the nested interface.
 */
package renvator.net.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.IOException;

import renvator.net.R;
import renvator.net.adapters.GroupsRecyclerViewAdapter;
import renvator.net.models.Group;
import renvator.net.models.MessageError;
import renvator.net.utils.Constants;
import renvator.net.utils.SettingsManager;
import renvator.net.views.DividerItemDecoration;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class GroupsFragment extends Fragment {
    /**
     * Tag for the error entries written by the network callbacks.
     */
    private static final String TAG = "GroupsFragment";

    /**
     * Holds the host activity between onAttach and onDetach and is given to the adapter when the
     * list is filled.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * Built in onCreateView; init reads the stored email and password from it.
     */
    private SettingsManager mSettingsManager;
    private RecyclerView mRecyclerView;
    private LinearLayout mLoadingContainer;
    /**
     * showState makes this the only visible view, while hideStateAndLoading hides it and shows the
     * list.
     */
    private TextView mStateView;

    /**
     * Show the state (like ERROR, EMPTY) of communication with the server
     *
     * @param message Message to be shown to the user
     */
    private void showState(String message) {
        mLoadingContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mStateView.setVisibility(View.VISIBLE);
        mStateView.setText(message);
    }

    /**
     * Hide the state and loading, except SUCCESS state
     */
    private void hideStateAndLoading() {
        mLoadingContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mStateView.setVisibility(View.GONE);
    }


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public GroupsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Uses the same layout as ContactsFragment, so both look up the same three view ids.
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        mSettingsManager = new SettingsManager(getActivity());
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mLoadingContainer = (LinearLayout) view.findViewById(R.id.loadingContainer);
        mStateView = (TextView) view.findViewById(R.id.stateText);
        // The views must be assigned first, because the callbacks started inside init switch their
        // visibility.
        init(mRecyclerView);
        // Title shown while this fragment is on screen.
        getActivity().setTitle("Groups");
        return view;
    }

    private void init(final RecyclerView recyclerView) {

        // Set the layout manager
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        
        // Divider between rows of the single-column list set up just above.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        // build the request body
        RequestBody params = new FormBody.Builder()
                .add("username", mSettingsManager.getUserEmail())
                .add("password", mSettingsManager.getUserPassword())
                .add("action", "groups")
                .build();

        // POST it to the API
        OkHttpClient client = new OkHttpClient();
        // POSTs the form to the API base URL; the action field selects the group list.
        Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(params)
                .build();
        // Asynchronous: nothing below runs until the call completes, and the callbacks run off the
        // UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // getActivity is only called while attached; a failure after detaching is ignored.
                if (isAdded()) { // make sure we are attached to an activity, otherwise, calling "getActivity" will throw error
                    // Run UI-related code in the UI-thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideStateAndLoading();

                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                            // Ends with the message visible and the list hidden again by
                            // showState.
                            showState("An error occurred while communicating with the server. Please try again later.");
                        }
                    });
                }
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (isAdded()) { // make sure we are attached to an activity, otherwise, calling "getActivity" will throw error
                    final String responseData;
                    try {
                        // Reading happens before the hop to the UI thread because it may block on
                        // the network, and string() closes the body after reading it.
                        responseData = response.body().string();
                    } catch (Exception e) {
                        e.printStackTrace();
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showState("An error occurred while communicating with the server. Please try again later.");
                            }
                        });
                        // Leaves the status message as the final state, with no parse attempt.
                        return;
                    }

                    // Run UI-related code in the UI-thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideStateAndLoading();

                            // For example, HTTP 404 logs the code and shows the generic message
                            // without parsing the body.
                            if (!response.isSuccessful()) {
                                Log.e(TAG, "Unsuccessful response: HTTP " + response.code());
                                showState("An error occurred while communicating with the server. Please try again later.");
                                return;
                            }

                            try {
                                // parse the response
                                Gson gson = new Gson();
                                // A plain substring test on the raw text, so an error object is
                                // recognised before any attempt to parse a group array.
                                if (responseData.contains("\"errno\"")) { // error
                                    MessageError messageError = gson.fromJson(responseData, MessageError.class);
                                    showState(messageError.error);
                                } else if (responseData.equals("[]")) {
                                    showState("Group list is empty");
                                } else { // success
                                    // Reached with any body other than an error or exactly []; for
                                    // example, a body holding only whitespace and brackets parses
                                    // to length 0 and is handled just below.
                                    Group[] groupsArray = gson.fromJson(responseData, Group[].class);
                                    if (groupsArray.length == 0) {
                                        showState("Group list is empty");
                                    } else {
                                        // The final true is the only argument that differs from
                                        // the adapter built in ContactsFragment.
                                        recyclerView.setAdapter(new GroupsRecyclerViewAdapter(groupsArray, mListener, true));
                                        Toast.makeText(getActivity(), "Select the GROUP you want to send SMS to", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            } catch (Exception e) {
                                // Covers Gson syntax errors and any exception from using the
                                // parsed result, and shows the parse message instead of the list.
                                e.printStackTrace();
                                showState("An error occurred while parsing the response. Please try again later.");
                            }
                        }
                    });
                } else {
                    // When detached, the body is never read, so the response is closed here to
                    // release it.
                    response.close();
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the interface causes a RuntimeException naming that
        // context.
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
        // Dropped on detach so the fragment stops holding the activity.
        mListener = null;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        /**
         * Receives a Group; ContactsFragment uses this same interface and model for saved numbers,
         * so both lists report selections through this one method.
         */
        void onGroupSelected(Group group);
    }
}
