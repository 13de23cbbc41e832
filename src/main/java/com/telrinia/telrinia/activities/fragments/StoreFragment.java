/*
 * Builds the store list in three steps. Binding the Play billing service triggers loadStore once
 * connected. loadStore posts "getProductIDs" to the game server. Then, on OkHttp's background
 * thread, it asks the billing service for every price in one query and fetches each deck with a
 * blocking "getDeckInfo" call. The finished lists replace the adapter's data on the UI thread. A
 * failed request or a parse or billing error is only logged, and the list stays as it was. Tapping
 * a row passes the deck's details, price and product id to StoreDetailActivity.
 */
package com.telrinia.telrinia.activities.fragments;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.activities.StoreDetailActivity;
import com.telrinia.telrinia.classes.Buyable;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The decks on sale: the server's product ids, each one's deck from getDeckInfo and its price from
 * the billing service. A row opens StoreDetailActivity.
 */
public class StoreFragment extends Fragment {

    private static final String serverUrl = "https://api.deckapp.example/game.php";

    /**
     * Set only while the billing service is connected; loadStore runs from the connection
     * callback, so prices are fetched only after binding.
     */
    private IInAppBillingService mService;
    /**
     * buyables and productIds are filled in parallel, so index i of one belongs to index i of the
     * other; both are replaced together on the UI thread.
     */
    private List<Buyable> buyables = new ArrayList<>();
    private List<String> productIds = new ArrayList<>();
    private RecyclerView list;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Each new connection reloads the whole store, so a reconnect fetches ids, prices and
            // decks again.
            mService = IInAppBillingService.Stub.asInterface(service);
            loadStore();
        }
    };

    public StoreFragment() {
        // Required empty public constructor
    }

    public static StoreFragment newInstance() {
        return new StoreFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding by action needs an explicit package, so the Play Store app is named here.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unbinds only while a connection is held; after onServiceDisconnected clears mService,
        // nothing is unbound.
        if (mService != null) {
            getActivity().unbindService(mServiceConn);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_store, container, false);
        list = (RecyclerView) rootView.findViewById(R.id.store_list);
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new StoreAdapter());
        return rootView;
    }

    /**
     * Runs on the main thread from onServiceConnected; everything after enqueue runs on OkHttp's
     * worker thread.
     */
    private void loadStore() {
        // Read here, on the main thread: the answers arrive after the fragment may have left.
        final String packageName = getActivity().getPackageName();
        Request request = new Request.Builder()
                .url(serverUrl)
                .post(new FormBody.Builder().add("action", "getProductIDs").build())
                .build();

        Utilities.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Store", "getProductIDs request failed");
                Log.e("Store", "" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final List<Buyable> newBuyables = new ArrayList<>();
                final ArrayList<String> newIds = new ArrayList<>();
                try {
                    // The reply must be a JSON array of product id strings; anything else throws
                    // JSONException and the load stops.
                    JSONArray ids = new JSONArray(response.body().string());
                    for (int i = 0; i < ids.length(); i++) {
                        newIds.add(ids.getString(i));
                    }
                    // One billing query prices all ids at once; it runs on this worker thread
                    // because the service call blocks.
                    HashMap<String, String> prices = getPrices(newIds, packageName);
                    // On this background thread, each deck's info is fetched in turn, so the rows
                    // keep the server's order.
                    for (String id : newIds) {
                        Request info = new Request.Builder()
                                .url(serverUrl)
                                .post(new FormBody.Builder()
                                        .add("action", "getDeckInfo")
                                        .add("productID", id)
                                        .build())
                                .build();
                        // Synchronous execute() is acceptable here because this callback already
                        // runs off the main thread; it keeps one deck request in flight at a time.
                        String deckInfo = Utilities.okHttpClient.newCall(info).execute().body().string();
                        // prices.get(id) is null for any id the billing service did not return, so
                        // that row shows no price.
                        newBuyables.add(new Buyable(new Deck(new JSONObject(deckInfo)), prices.get(id)));
                    }
                } catch (JSONException | RemoteException e) {
                    Log.e("Store", "loading the store failed", e);
                    return;
                }
                // getActivity() is null once the fragment is detached; the results are then
                // dropped rather than posted to a dead screen.
                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Swapping both lists and notifying in one UI-thread step keeps
                            // getItemCount and onBindViewHolder reading matching lists.
                            buyables = newBuyables;
                            productIds = newIds;
                            list.getAdapter().notifyDataSetChanged();
                        }
                    });
                }
            }
        });
    }

    /**
     * Asks billing API version 3 for "inapp" products and maps productId to its formatted price.
     * For example, ids [a, b] with only a listed give {a: price}. Any response code other than 0
     * yields an empty map, and every row then gets a null price.
     */
    private HashMap<String, String> getPrices(ArrayList<String> ids, String packageName) throws RemoteException, JSONException {
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", ids);
        Bundle skuDetails = mService.getSkuDetails(3, packageName, "inapp", query);
        HashMap<String, String> prices = new HashMap<>();
        if (skuDetails.getInt("RESPONSE_CODE") == 0) {
            for (String details : skuDetails.getStringArrayList("DETAILS_LIST")) {
                JSONObject object = new JSONObject(details);
                prices.put(object.getString("productId"), object.getString("price"));
            }
        }
        return prices;
    }

    private class StoreAdapter extends RecyclerView.Adapter<BuyableHolder> {

        @Override
        public int getItemCount() {
            // Reads the field, not a captured copy, so each list swap in loadStore is seen after
            // notifyDataSetChanged.
            return buyables.size();
        }

        @Override
        public BuyableHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new BuyableHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.store_row, parent, false));
        }

        @Override
        public void onBindViewHolder(BuyableHolder holder, int position) {
            final Buyable buyable = buyables.get(position);
            // Taken from the parallel list at the same index, since Buyable holds the deck and
            // price but not the product id.
            final String productId = productIds.get(position);
            holder.nameView.setText(buyable.deck.name);
            holder.subtitleView.setText(buyable.deck.subtitle);
            holder.priceView.setText(buyable.price);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sends the detail screen everything it shows, plus the product id for billing
                    // and the deck's server id.
                    Intent intent = new Intent(getActivity(), StoreDetailActivity.class);
                    intent.putExtra("title", buyable.deck.name);
                    intent.putExtra("description", buyable.deck.description);
                    intent.putExtra("size", buyable.deck.size);
                    intent.putExtra("price", buyable.price);
                    intent.putExtra("productId", productId);
                    intent.putExtra("deckID", buyable.deck.deckID);
                    startActivity(intent);
                }
            });
        }
    }

    private class BuyableHolder extends RecyclerView.ViewHolder {

        TextView nameView;
        TextView subtitleView;
        TextView priceView;

        public BuyableHolder(View rowView) {
            super(rowView);
            nameView = (TextView) rowView.findViewById(R.id.deck_name);
            subtitleView = (TextView) rowView.findViewById(R.id.subtitle);
            priceView = (TextView) rowView.findViewById(R.id.price);
        }
    }
}
