/*
 * Runs at application start to set the default font, seed two fixed question decks and fetch a
 * purchase link. Until the loaded_starter_deck flag in the tvg preferences is set, each start
 * finds or creates deck 1 and deck 8, marks them non-editable and fills them with questions from
 * the game server. The flag is set only after deck 1's reply parses, so a failed fetch repeats the
 * seeding on the next launch. Deck 8's questions are re-fetched from the server on every start, in
 * either branch. All server calls are asynchronous, and their callbacks save on OkHttp threads
 * after onCreate has returned.
 */
package com.telrinia.telrinia.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.orm.SugarApp;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Utilities;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class TelriNiaApplication extends SugarApp {

    /**
     * Preference key whose true value means deck 1's questions were stored; it is written only in
     * the deck 1 callback.
     */
    private static final String starterPrefKey = "loaded_starter_deck";
    /**
     * Filled from the getBuyLink reply on a background thread; until that reply arrives, or if it
     * fails or lacks buyLink, the value stays null, so readers must handle null.
     */
    public static String BUYLINK = null;

    @Override
    public void onCreate() {
        // SugarApp sets up its database in onCreate, so this call must come before any Deck query
        // or save below.
        super.onCreate();

        // Sets Brandon light as the default font for views the Calligraphy library inflates; the
        // fontPath attribute lets a single view name a different font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Brandon_light.otf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        final SharedPreferences preferences = getSharedPreferences("tvg", Context.MODE_PRIVATE);
        if (!preferences.getBoolean(starterPrefKey, false)) {
            // A start whose starter questions did not arrive left these decks; they are filled now.
            List<Deck> starters = Deck.find(Deck.class, "deck_ID = ?", "1");
            List<Deck> experimentDecks = Deck.find(Deck.class, "deck_ID = ?", "8");
            // Found decks are reused, so repeated attempts don't create duplicates; createNewDeck
            // is used only when no row has that deck number.
            final Deck starterDeck = starters.isEmpty() ? Deck.createNewDeck("Starter Deck") : starters.get(0);
            final Deck experiments = experimentDecks.isEmpty() ? Deck.createNewDeck("Experiments") : experimentDecks.get(0);
            // Set before the requests: their callbacks save these same objects on other threads.
            starterDeck.editable = false;
            starterDeck.deckID = 1;
            starterDeck.save();
            experiments.editable = false;
            experiments.deckID = 8;
            // Deck 8 is stored inactive, while deck 1's active state is left as createNewDeck or
            // the earlier row set it.
            experiments.active = false;
            experiments.save();

            FormBody formBody = new FormBody.Builder()
                    .add("action", "getQuestions")
                    .add("deckID", "1")
                    .build();

            Request request = new Request.Builder()
                    .url("http://game-server.example/votingGame.php")
                    .post(formBody)
                    .build();

            // The deck 1 and deck 8 requests run concurrently and may finish in either order.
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
                                // Each top-level key becomes one question of deck 1 through
                                // addQuestion; a non-object value is logged and skipped without
                                // stopping the loop.
                                starterDeck.addQuestion(value, key);
                            } catch (JSONException e) {
                                Log.e("Store", "json error");
                                Log.e("Store", e.getMessage());
                            }
                        }

                        // The flag is set once the reply parses as a JSON object, even if some
                        // entries were skipped; a network failure or invalid JSON leaves it false.
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putBoolean(starterPrefKey, true);
                        editor.commit();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

            formBody = new FormBody.Builder()
                    .add("action", "getQuestions")
                    .add("deckID", "8")
                    .build();

            request = new Request.Builder()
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
                        // The old questions go only now that their replacement has arrived.
                        experiments.deleteQuestions();
                        Iterator<String> iter = json.keys();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                JSONObject value = json.getJSONObject(key);
                                experiments.addQuestion(value, key);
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
        } else {
            // Deck 8 is saved synchronously before the flag can ever be set, so this lookup
            // expects an existing row and takes the first match.
            final Deck experiments = Deck.find(Deck.class, "deck_ID = ?", new String[]{"8"}).get(0);

            FormBody formBody = new FormBody.Builder()
                            .add("action", "getQuestions")
                            .add("deckID", "8")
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
                        // The old questions go only now that their replacement has arrived.
                        experiments.deleteQuestions();
                        Iterator<String> iter = json.keys();

                        while (iter.hasNext()) {
                            String key = iter.next();
                            try {
                                JSONObject value = json.getJSONObject(key);
                                experiments.addQuestion(value, key);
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
        }

        // Sent on every start, whichever deck branch ran, with only the action field.
        FormBody formBody = new FormBody.Builder()
                .add("action", "getBuyLink")
                .build();

        Request request = new Request.Builder()
                .url("http://game-server.example/votingGame.php")
                .post(formBody)
                .build();

        Utilities.okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.e("okHttp", "upvote failed.");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.d("okHttp", "submitQuestion succeeded!");
                String jsonData = response.body().string();
                Log.d("Store", jsonData);

                try {
                    //transfer the responseString into a json object
                    JSONObject json = new JSONObject(jsonData);
                    // A reply without a buyLink string throws JSONException here, and BUYLINK
                    // keeps its previous value.
                    BUYLINK = json.getString("buyLink");
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    response.body().close();
                }
            }
        });
    }
}
