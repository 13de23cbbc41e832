/*
 * Shows one store deck from the extras of its starting Intent and sells it. onCreate binds to the
 * Play in-app billing service, fills the image row and description, and wires the buy button
 * either to a web link for deck 1 or to startBuyProcess. A completed purchase comes back through
 * onActivityResult with request code 1001. That method asks the game server for the deck's info
 * and hands the resulting Deck to buyDeck, which saves it, fetches its questions and marks it
 * owned in shared preferences. mService is set only while the service connection is live, so
 * buying relies on onServiceConnected having already run.
 */
package com.telrinia.telrinia.activities;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.squareup.picasso.Picasso;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Question;
import com.telrinia.telrinia.classes.Utilities;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class StoreDetailActivity extends ActionBarActivity {

    /**
     * Billing binder, assigned in onServiceConnected and cleared in onServiceDisconnected, so it
     * is null before the bind completes and after the service drops.
     */
    IInAppBillingService mService;
    private Deck deck;
    private SharedPreferences sharedPref;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            Log.d("IAB", "serviceConnected");
        }
    };

    LinearLayout images;
    TextView description, buyButton;

    /**
     * Asks the billing service, at API version 3, for a purchase Bundle for one in-app product of
     * this package; it calls through mService directly, so the connection must already be up.
     */
    public Bundle getBuyIntent(String productID) throws RemoteException {
        return mService.getBuyIntent(3, getPackageName(),
                productID, "inapp", "bGoa+V7g/yqDXvKRqq+JTFn4uQZbPiQJo4pf9RzJ");
    }

    /**
     * Launches the Bundle's BUY_INTENT PendingIntent for a result with request code 1001, the same
     * code onActivityResult filters on; a RemoteException or SendIntentException is only printed,
     * and the screen stays as it was.
     */
    public void startBuyProcess(String productId) {
        try {
            Bundle buyIntentBundle = getBuyIntent(productId);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

            this.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), 0, 0, 0);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the purchase started in startBuyProcess are handled here; results with
        // other request codes are ignored.
        if (requestCode == 1001) {
            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Only a RESULT_OK outcome goes on; the purchase JSON is parsed just to read its
            // productId, which is sent back to the server as productID to get the deck details.
            if (resultCode == RESULT_OK) {
                try {
                    JSONObject jo = new JSONObject(purchaseData);
                    String sku = jo.getString("productId");

                    FormBody formBody = new FormBody.Builder()
                            .add("action", "getDeckInfo")
                            .add("productID", sku)
                            .build();

                    Request request = new Request.Builder()
                            .url("http://game-server.example/votingGame.php")
                            .post(formBody)
                            .build();

                    // OkHttp runs this callback off the main thread, so buyDeck and everything it
                    // does run there too.
                    Utilities.okHttpClient.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.e("Store", "getDeckInfo request failed");
                            Log.e("Store", e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            String jsonData = response.body().string();
                            Log.d("Store", jsonData);

                            try {
                                //transfer the responseString into a json object
                                JSONObject product = new JSONObject(jsonData);
                                // The server reply becomes a Deck, which buyDeck then persists and
                                // fills; a reply that isn't valid JSON is printed and nothing is
                                // saved.
                                Deck deck = new Deck(product);
                                buyDeck(deck);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } finally {
                                response.body().close();
                            }
                        }
                    });
                } catch (JSONException e) {
                    Log.e("StoreFragment", "Failed to parse purchase data.");
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Unbinds only while a service object is held; if the connection never completed or was
     * dropped, nothing is unbound.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mService != null) {
            unbindService(mServiceConn);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_detail);
        final Intent intent = getIntent();

        // All screen content comes from Intent extras: title, deckID, description, size, price and
        // productId.
        getSupportActionBar().setTitle(intent.getStringExtra("title"));

        sharedPref = getSharedPreferences(getString(R.string.store_pref_key), Context.MODE_PRIVATE);

        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // Binding only starts here; the connection arrives later through mServiceConn, and
        // onDestroy undoes it.
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        images = (LinearLayout) findViewById(R.id.detail_images);
        description = (TextView) findViewById(R.id.description);
        buyButton = (TextView) findViewById(R.id.detail_buy_button);

        // Each ImageView child of the row gets the image for its index, e.g. deckID 5 and child 2
        // load iap_5_2.png; deck 1 uses the prefix iap_0_ and the square placeholder instead of
        // the card one, and a missing deckID reads as 0.
        for (int i = 0; i < images.getChildCount(); i++) {
            if (intent.getIntExtra("deckID", 0) == 1) {
                Picasso.with(this).load("http://cdn.example/voting-game-images/iap_0_" + i + ".png").placeholder(R.drawable.load_state___square).into((ImageView) images.getChildAt(i));
            } else {
                Picasso.with(this).load("http://cdn.example/voting-game-images/iap_" + intent.getIntExtra("deckID", 0) + "_" + i + ".png").placeholder(R.drawable.load_state___card).into((ImageView) images.getChildAt(i));
            }
        }


        // Deck 1 shows the bare description; every other deck appends the question count, e.g.
        // size 40 gives the description, a blank line and "40 Questions Included".
        if (intent.getIntExtra("deckID", 0) != 1) {
            description.setText(intent.getStringExtra("description") + "\n\n" + intent.getIntExtra("size", 0) + " Questions Included");
        } else {
            description.setText(intent.getStringExtra("description"));
        }

        // Deck 1 is sold through the physical card game link, opened as a view intent; any other
        // deck goes through in-app billing with its productId.
        if (intent.getIntExtra("deckID", 0) == 1) {
            buyButton.setText("Buy Now");
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(getString(R.string.physical_card_game_buy_link)));
                    startActivity(i);
                }
            });
        } else {
            buyButton.setText("Buy for " + intent.getStringExtra("price"));
            buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startBuyProcess(intent.getStringExtra("productId"));
                }
            });
        }
    }

    /**
     * Saves the deck, then fetches its questions asynchronously and saves one Question per
     * top-level key of the reply, linking each to this deck with the key as its identifier. An
     * entry whose value is not a JSON object is logged and skipped, and the remaining entries
     * still save.
     */
    public void buyDeck(final Deck deck) {
        deck.save();

        FormBody formBody = new FormBody.Builder()
                .add("action", "getQuestions")
                .add("deckID", deck.deckID + "")
                .build();

        Request request = new Request.Builder()
                .url("http://game-server.example/votingGame.php")
                .post(formBody)
                .build();

        Utilities.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("Store", "getQuestions failed");
                Log.e("Store", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("Store", "getQuestions succeeded");
                String jsonData = response.body().string();
                Log.d("Store", jsonData);

                try {
                    JSONObject json = new JSONObject(jsonData);
                    Iterator<String> iter = json.keys();

                    while (iter.hasNext()) {
                        String key = iter.next();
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

                    // The callback runs on an OkHttp thread, so the Toast is posted to the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(StoreDetailActivity.this, "Deck purchased!", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // The ownership flag is keyed by the deck number as a string, e.g. deckID 12 stores "12" =
        // true; it is written as soon as the request is queued, before its reply arrives.
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("" + deck.deckID, true);
        editor.commit();
    }
}
