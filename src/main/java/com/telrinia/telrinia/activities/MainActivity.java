/*
 * Binds to the in-app billing service at startup, then turns the owned purchases into decks and
 * questions stored locally through a chain of POST requests. loadProducts reads owned SKUs once
 * the service connects; owning the bundle SKU replaces that list with every product ID the server
 * returns. getProductData fetches each product's deck info and calls downloadDeck for any deck
 * whose ID is not yet flagged in itemsPref, and downloadDeck saves the deck and then its
 * questions. The activity also hosts the navigation drawer, swapping Play, My Decks and Store
 * fragments into one container and showing the filter and help menu items only in the Play state.
 */
package com.telrinia.telrinia.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.android.vending.billing.IInAppBillingService;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.activities.fragments.DecksFragment;
import com.telrinia.telrinia.activities.fragments.NavigationDrawerFragment;
import com.telrinia.telrinia.activities.fragments.PlayFragment;
import com.telrinia.telrinia.activities.fragments.StoreFragment;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Question;
import com.telrinia.telrinia.classes.Utilities;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends ActionBarActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Records which fragment is on screen; onCreateOptionsMenu reads it to choose menu item
     * visibility.
     */
    public enum STATE { PLAY, STORE, DECKS }
    public STATE currentState = STATE.PLAY;
    /**
     * Each fragment is created on its first selection and reused after that, so the same instance
     * comes back when switching screens.
     */
    private PlayFragment playFragment;
    private DecksFragment decksFragment;
    private StoreFragment storeFragment;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Store preferences keyed by deck ID as a string, set to true once that deck's download has
     * been started.
     */
    SharedPreferences itemsPref;
    private Menu menu;

    private CharSequence mTitle;

    /**
     * Null until onServiceConnected runs and again after a disconnect; loadProducts is called only
     * from the connection callback, after it is set.
     */
    IInAppBillingService mService;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            // Wraps the binder in the AIDL proxy; products are loaded from here because the
            // purchase query needs the bound service.
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d("IAB", "serviceConnected");
            loadProducts();
        }
    };

    /**
     * Sends one getDeckInfo request per SKU; the requests run in parallel, so decks may be saved
     * in any order.
     */
    private void getProductData(ArrayList<String> ownedSkus) {
        for(int i = 0; i < ownedSkus.size(); i++) {
            String id = ownedSkus.get(i);
            RequestBody formBody = new FormBody.Builder()
                    .add("action", "getDeckInfo")
                    .add("productID", id)
                    .build();
            Request request = new Request.Builder()
                    .url("https://api.deckapp.example/game.php")
                    .post(formBody)
                    .build();

            Call call = Utilities.okHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e("Store", "getDeckInfo request failed");
                    Log.e("Store", e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp enqueue callbacks run on a background thread, so the database and
                    // preference work below happens off the main thread.
                    String jsonData = response.body().string();
                    Log.d("Store", jsonData);
                    try {
                        JSONObject product = new JSONObject(jsonData);

                        // Builds the deck from the response; a deck whose ID is already flagged in
                        // itemsPref is not downloaded again.
                        final Deck deck = new Deck(product);
                        if(!itemsPref.getBoolean("" + deck.deckID, false)) {
                            downloadDeck(deck);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    finally {
                        // Closes the body on every path; string() above has already read it.
                        response.body().close();
                    }
                }
            });

        }
    }

    private void loadProducts() {
        try {
            // Queries billing API version 3 for purchases of type "inapp", with no continuation
            // token.
            Bundle ownedItems = mService.getPurchases(3, getPackageName(), "inapp", null);
            int response = ownedItems.getInt("RESPONSE_CODE");
            // A response code of 0 means success; any other code leaves the products unloaded
            // without logging.
            if (response == 0) {
                final ArrayList<String> ownedSkus =
                        ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");

                // Owning the bundle SKU replaces the owned list with all product IDs from the
                // server, so every deck is fetched.
                if(ownedSkus.contains("com.telrinia.votinggameapp.bundle")) {
                    // Cleared before the request so the bundle SKU itself never reaches
                    // getProductData; the same list object is refilled in the callback.
                    ownedSkus.clear();
                    RequestBody formBody = new FormBody.Builder()
                            .add("action", "getProductIDs")
                            .build();
                    Request request = new Request.Builder()
                            .url("https://api.deckapp.example/game.php")
                            .post(formBody)
                            .build();

                    Call call = Utilities.okHttpClient.newCall(request);
                    call.enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Store", "getProductIDs request failed");
                            Log.e("Store", e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String jsonData = response.body().string();
                            Log.d("Store", jsonData);
                            try {
                                JSONArray ids = new JSONArray(jsonData);
                                for(int i = 0; i <ids.length(); i++)
                                    ownedSkus.add(ids.getString(i));
                                // Called once after all IDs are added; a JSON error anywhere in
                                // the array skips every deck.
                                getProductData(ownedSkus);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                else {
                    getProductData(ownedSkus);
                }
            }
        } catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Called from network callback threads; the deck row is saved first so each Question built
     * below can refer to it.
     */
    public void downloadDeck(final Deck deck) {
        deck.save();

        RequestBody formBody = new FormBody.Builder()
                .add("action", "getQuestions")
                .add("deckID", "" + deck.deckID)
                .build();
        Request request = new Request.Builder()
                .url("https://api.deckapp.example/game.php")
                .post(formBody)
                .build();

        Call call = Utilities.okHttpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Store", "getQuestions failed");
                Log.e("Store", "" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("Store", "getQuestions succeeded");
                String jsonData = response.body().string();
                Log.d("Store", jsonData);
                try {
                    JSONObject json = new JSONObject(jsonData);
                    // Each top-level key maps to one question object; the key is passed to
                    // Question together with that object and the deck.
                    Iterator<String> iter = json.keys();
                    while(iter.hasNext()){
                        String key = iter.next();
                        // Parsing per key means one malformed entry is logged and skipped while
                        // the rest are still saved.
                        try {
                            JSONObject value = json.getJSONObject(key);
                            Question q = new Question(value, deck, key);
                            Log.d("Store", q.text);
                            q.save();
                        } catch (JSONException e) {
                            Log.e("Store", "json error");
                            Log.e("Store", e.getMessage());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The flag is written as soon as the request is queued, before any response arrives.
        SharedPreferences.Editor editor = itemsPref.edit();
        editor.putBoolean("" + deck.deckID, true);
        editor.commit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Named preferences reachable from any component of the app, unlike the activity-private
        // ones in DecksInPlayActivity.
        itemsPref = getSharedPreferences(getString(R.string.store_pref_key), Context.MODE_PRIVATE);
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // Replaces the up arrow with a menu icon for the drawer.
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_white_24dp);

        // The package is set explicitly because newer Android versions reject implicit intents
        // passed to bindService.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.d("main", "menu created");
        this.menu = menu;
        getMenuInflater().inflate(R.menu.play_menu, menu);
        // DECKS falls through to STORE, so both hide the filter and help items; only PLAY shows
        // them.
        switch(currentState) {
            case PLAY:
                menu.findItem(R.id.action_filter).setVisible(true);
                menu.findItem(R.id.action_help).setVisible(true);
                break;
            case DECKS:
            case STORE:
                menu.findItem(R.id.action_filter).setVisible(false);
                menu.findItem(R.id.action_help).setVisible(false);
                break;
        }
        return true;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to the store fragment, whatever the request code.
        storeFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // update the main content by replacing fragments
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Drawer positions 0, 1 and 2 map to Play, My Decks and Store; any other position changes
        // nothing.
        switch(position) {
            case 0:
                if(playFragment == null)
                    playFragment = PlayFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, playFragment)
                        .commit();
                // currentState is what onCreateOptionsMenu reads when the menu is next built.
                currentState = STATE.PLAY;
                getSupportActionBar().setTitle("Play");
                break;
            case 1:
                if(decksFragment == null)
                    decksFragment = DecksFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, decksFragment)
                        .commit();
                currentState = STATE.DECKS;
                getSupportActionBar().setTitle("My Decks");
                break;
            case 2:
                if(storeFragment == null)
                    storeFragment = StoreFragment.newInstance();
                fragmentManager.beginTransaction()
                        .replace(R.id.container, storeFragment)
                        .commit();
                currentState = STATE.STORE;
                getSupportActionBar().setTitle("Store");
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_filter:
                // This button edits the filter
                Intent intent = new Intent(this, DecksInPlayActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            case R.id.action_help:
                Intent i = new Intent(this, HelpActivity.class);
                startActivity(i);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
