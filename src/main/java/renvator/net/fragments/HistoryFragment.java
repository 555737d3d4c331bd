/*
 * Shows one server-side history (messages, scheduled messages, payments or delivery reports) as a
 * list, chosen by the type string given to newInstance. onCreateView binds three views and
 * dispatches on that type to an init method. Each init method sets up the RecyclerView, posts the
 * stored credentials and an action name to the API base URL with OkHttp, and handles the reply
 * asynchronously. OkHttp callbacks run on a background thread, so every view change hops to the UI
 * thread, where showState and hideStateAndLoading switch the three shared view fields between list
 * and message. The host context must implement the nested listener, which is handed to whichever
 * adapter gets built.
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

import com.google.gson.Gson;

import java.io.IOException;

import renvator.net.R;
import renvator.net.adapters.DeliveryHistoryRecyclerViewAdapter;
import renvator.net.adapters.MessageHistoryRecyclerViewAdapter;
import renvator.net.adapters.PaymentHistoryRecyclerViewAdapter;
import renvator.net.models.DeliveryHistory;
import renvator.net.models.MessageError;
import renvator.net.models.MessageHistory;
import renvator.net.models.PaymentHistory;
import renvator.net.utils.Constants;
import renvator.net.utils.SettingsManager;
import renvator.net.views.DividerItemDecoration;
import renvator.net.views.ItemOffsetDecoration;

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
 * Activities containing this fragment MUST implement the
 * {@link OnListFragmentInteractionListener} interface.
 */
public class HistoryFragment extends Fragment {

    /**
     * The four values onCreateView's switch accepts; any other non-null type matches no case, so
     * no request is sent and no adapter is set.
     */
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_PAYMENT = "payment";
    public static final String TYPE_SCHEDULED = "scheduled";
    public static final String TYPE_DELIVERY = "delivery";
    /**
     * Bundle key under which newInstance stores the type and onCreate reads it back.
     */
    private static final String ARG_TYPE = "type";
    private static final String TAG = "HistoryFragment";
    /**
     * Created in onCreateView before the switch, because every init method reads the email and
     * password from it as soon as it runs.
     */
    private SettingsManager mSettingsManager;
    /**
     * Stays null if the fragment has no arguments; it is also passed to each adapter as it is
     * built.
     */
    private String mType;
    /**
     * Set in onAttach and cleared in onDetach; its value at the moment a response arrives is what
     * the adapter receives.
     */
    private OnListFragmentInteractionListener mListener;
    /**
     * These three views are assigned in onCreateView and shared by showState and
     * hideStateAndLoading, which always set all three visibilities together.
     */
    private RecyclerView mRecyclerView;
    private LinearLayout mLoadingContainer;
    private TextView mStateView;

    /**
     * Stores the type in the fragment arguments rather than a field, so the framework restores it
     * when it re-creates the fragment. For example, newInstance(TYPE_PAYMENT) leads onCreate to
     * read "payment" and onCreateView to load payment history.
     */
    public static HistoryFragment newInstance(String type) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mType = getArguments().getString(ARG_TYPE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_report, container, false);
        mSettingsManager = new SettingsManager(getActivity());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        mLoadingContainer = (LinearLayout) view.findViewById(R.id.loadingContainer);
        mStateView = (TextView) view.findViewById(R.id.stateText);

        // mType must not be null here, because a switch on a null String throws
        // NullPointerException; create the fragment through newInstance.
        switch (mType) {
            case TYPE_MESSAGE:
                initMessageHistory(mRecyclerView, false);
                break;

            case TYPE_PAYMENT:
                initPaymentHistory(mRecyclerView);
                break;

            case TYPE_DELIVERY:
                initDeliveryHistory(mRecyclerView);
                break;

            // Scheduled messages reuse the message path; the flag only changes the action sent and
            // the empty-list text.
            case TYPE_SCHEDULED:
                initMessageHistory(mRecyclerView, true);
                break;
        }

        getActivity().setTitle(R.string.reports);
        return view;
    }

    /**
     * Loads message history, or scheduled messages when isScheduled is true, into the given list,
     * spaced out with card offsets.
     */
    private void initMessageHistory(final RecyclerView recyclerView, final boolean isScheduled) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.spacing_cards));

        // The server picks the data set from "action": here "scheduled" or "history",
        // authenticated by the stored email and password.
        RequestBody params = new FormBody.Builder()
                .add("username", mSettingsManager.getUserEmail())
                .add("password", mSettingsManager.getUserPassword())
                .add("action", isScheduled ? "scheduled" : "history")
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(params)
                .build();

        // enqueue returns at once; the callbacks below run later on an OkHttp worker thread, not
        // the UI thread.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                // isAdded guards the update, because once the fragment is detached getActivity can
                // return null.
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // hideStateAndLoading is immediately overridden by showState, so the
                            // net result is only the error text being visible.
                            hideStateAndLoading();
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                            showState("An error occurred while communicating with the server. Please try again later.");
                        }
                    });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                // When the body is not going to be read, closing the response releases its
                // connection.
                if (!isAdded()) {
                    response.close();
                    return;
                }

                final String responseData;
                try {
                    // string() reads the whole body and closes it; it does I/O, so it happens here
                    // on the worker thread before the hop to the UI thread.
                    responseData = response.body().string();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Views may only be touched on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showState("An error occurred while communicating with the server. Please try again later.");
                        }
                    });
                    return;
                }

                // response is captured as final so its status code can still be checked on the UI
                // thread after the body has been consumed.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Loading is cleared first; every branch below then either shows a message
                        // or sets an adapter on the now-visible list.
                        hideStateAndLoading();
                        // On a non-2xx status the body already read is ignored, and only the code
                        // is logged.
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Unexpected response code " + response.code());
                            showState("An error occurred while communicating with the server. Please try again later.");
                            return;
                        }

                        try {
                            Gson gson = new Gson();

                            // A raw substring test on the unparsed text: any body containing the
                            // quoted key errno is decoded as a MessageError and its error text is
                            // shown.
                            if (responseData.contains("\"errno\"")) {
                                MessageError messageError = gson.fromJson(responseData, MessageError.class);
                                showState(messageError.error);

                            } else if (responseData.equals("[]")) {
                                // Only the exact text "[]" matches; a body such as "[ ]" or one
                                // with a trailing newline falls through to parsing, where the
                                // length check below catches it.
                                showState("Message history is empty");
                            } else {
                                // Gson returns null for an empty body, so reading .length then
                                // throws NullPointerException. That exception, and any
                                // malformed-JSON exception, lands in the catch below and shows the
                                // parse-error text.
                                MessageHistory[] messageHistories = gson.fromJson(responseData, MessageHistory[].class);
                                if(messageHistories.length == 0) {
                                    // With isScheduled true this reads "Scheduled Message history
                                    // is empty"; the "[]" branch above shows the text without the
                                    // prefix.
                                    showState((isScheduled ? "Scheduled " : "") + "Message history is empty");
                                } else {
                                    // Passing mType tells the adapter whether these are plain or
                                    // scheduled messages; the listener receives its item clicks.
                                    recyclerView.setAdapter(new MessageHistoryRecyclerViewAdapter(mType, messageHistories, mListener));
                                }
                            }
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            e.printStackTrace();
                            showState("An error occurred while parsing the response. Please try again later.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Hides both loading and list and shows the text; because it sets all three views, whichever
     * of it and hideStateAndLoading runs last wins.
     */
    private void showState(String text) {
        mLoadingContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.GONE);
        mStateView.setVisibility(View.VISIBLE);
        mStateView.setText(text);
    }

    /**
     * Shows the list and hides everything else; callers follow it with showState when there is
     * nothing to list.
     */
    private void hideStateAndLoading() {
        mLoadingContainer.setVisibility(View.GONE);
        mRecyclerView.setVisibility(View.VISIBLE);
        mStateView.setVisibility(View.GONE);
    }

    /**
     * Same request and response flow as message history, with action "payments" and divider lines
     * instead of card spacing.
     */
    private void initPaymentHistory(final RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));

        RequestBody params = new FormBody.Builder()
                .add("username", mSettingsManager.getUserEmail())
                .add("password", mSettingsManager.getUserPassword())
                .add("action", "payments")
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(params)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideStateAndLoading();
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                            showState("An error occurred while communicating with the server. Please try again later.");
                        }
                    });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!isAdded()) {
                    response.close();
                    return;
                }

                final String responseData;
                try {
                    responseData = response.body().string();

                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Views may only be touched on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showState("An error occurred while communicating with the server. Please try again later.");
                        }
                    });
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideStateAndLoading();
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Unexpected response code " + response.code());
                            showState("An error occurred while communicating with the server. Please try again later.");
                            return;
                        }

                        try {
                            Gson gson = new Gson();

                            // As in the message path, any body containing the quoted errno key is
                            // treated as a server error object.
                            if (responseData.contains("\"errno\"")) {
                                MessageError messageError = gson.fromJson(responseData, MessageError.class);
                                showState(messageError.error);

                            } else if (responseData.equals("[]")) {
                                showState("Payment history is empty");
                            } else {
                                // An empty body makes Gson return null here, which ends in the
                                // catch below with the parse-error text.
                                PaymentHistory[] paymentHistories = gson.fromJson(responseData, PaymentHistory[].class);

                                if(paymentHistories.length == 0) {
                                    showState("Payment history is empty");
                                } else{
                                    // mType is "payment" on this path, since only that case of the
                                    // switch calls this method.
                                    recyclerView.setAdapter(new PaymentHistoryRecyclerViewAdapter(mType, paymentHistories, mListener));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                            showState("An error occurred while parsing the response. Please try again later.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Same flow again, with action "reports" and card spacing; the results are parsed as
     * DeliveryHistory items.
     */
    private void initDeliveryHistory(final RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new ItemOffsetDecoration(getActivity(), R.dimen.spacing_cards));

        RequestBody params = new FormBody.Builder()
                .add("username", mSettingsManager.getUserEmail())
                .add("password", mSettingsManager.getUserPassword())
                .add("action", "reports")
                .build();

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url(Constants.URL_API_BASE)
                .post(params)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                if (isAdded())
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideStateAndLoading();
                            e.printStackTrace();
                            Log.e(TAG, e.toString());
                            showState("An error occurred while communicating with the server. Please try again later.");
                        }
                    });
            }

            @Override
            public void onResponse(Call call, final Response response) throws IOException {
                if (!isAdded()) {
                    response.close();
                    return;
                }

                final String responseData;

                try {
                    responseData = response.body().string();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // Views may only be touched on the UI thread
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showState("An error occurred while communicating with the server. Please try again later.");
                        }
                    });
                    return;
                }

                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideStateAndLoading();
                        if (!response.isSuccessful()) {
                            Log.e(TAG, "Unexpected response code " + response.code());
                            showState("An error occurred while communicating with the server. Please try again later.");
                            return;
                        }

                        try {
                            Gson gson = new Gson();

                            // The errno test runs before any typed parsing, so an error object is
                            // never handed to the DeliveryHistory array parser.
                            if (responseData.contains("\"errno\"")) {
                                MessageError messageError = gson.fromJson(responseData, MessageError.class);
                                showState(messageError.error);

                            } else if (responseData.equals("[]")) {
                                showState("Delivery history is empty");
                            } else {
                                DeliveryHistory[] deliveryHistories = gson.fromJson(responseData, DeliveryHistory[].class);

                                // Catches empty arrays that are not exactly "[]", for example with
                                // whitespace inside the brackets.
                                if(deliveryHistories.length == 0) {
                                    showState("Delivery history is empty");
                                } else {
                                    recyclerView.setAdapter(new DeliveryHistoryRecyclerViewAdapter(mType, deliveryHistories, mListener));
                                }
                            }

                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                            e.printStackTrace();
                            showState("An error occurred while parsing the response. Please try again later.");
                        }
                    }
                });
            }
        });
    }

    /**
     * Runs before onCreate, so the listener is already set when any adapter is built. A host that
     * does not implement the interface fails immediately with a RuntimeException.
     */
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
        // Cleared so the fragment keeps no reference to the host once detached; responses that
        // arrive afterwards are dropped by their isAdded checks.
        mListener = null;
    }

    /**
     * The item is typed as Object so that one callback can serve all three adapters, whose item
     * types differ; the type string tells the host which kind it received.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(String type, Object item);
    }
}
