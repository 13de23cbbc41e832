package com.telrinia.telrinia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.telrinia.telrinia.AppTest;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.classes.Deck;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import stubs.BillingService;
import stubs.Device;

public class StoreTest extends AppTest {

    private static final String PARTY = "com.telrinia.votinggameapp.deck2";

    /**
     * setup runs the activity through create, start and resume; settling then lets its server
     * requests answer before the caller reads the views.
     */
    private static StoreDetailActivity openDetail(Intent intent) throws Exception {
        StoreDetailActivity detail = Robolectric.buildActivity(StoreDetailActivity.class, intent).setup().get();
        Device.settle();
        return detail;
    }

    /**
     * Counts stored decks with this name, so 0 means none was added and 2 would mean a duplicate.
     */
    private static int decksNamed(String name) {
        return Deck.find(Deck.class, "name = ?", name).size();
    }

    @Test
    public void theStoreListsDecksOnSaleWithPricesAndOpensTheirDetail() throws Exception {
        MainActivity main = launchMain().get();
        choose(main, 2);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.store_list);
        assertEquals(2, list.getChildCount());
        assertEquals("Party Deck", text(list.getChildAt(0), R.id.deck_name));
        assertEquals("For big groups", text(list.getChildAt(0), R.id.subtitle));
        assertEquals("$0.99", text(list.getChildAt(0), R.id.price));
        assertEquals("$1.99", text(list.getChildAt(1), R.id.price));

        list.getChildAt(0).performClick();
        Intent intent = started();
        assertEquals(PARTY, intent.getStringExtra("productId"));
        StoreDetailActivity detail = openDetail(intent);
        assertEquals("Party Deck", detail.getSupportActionBar().getTitle());
        // The question count in the description is numQuestions from the server's deck info, here
        // the two questions of the Party Deck.
        assertEquals("Questions that get the whole room talking.\n\n2 Questions Included",
                text(detail.getWindow().getDecorView(), R.id.description));
        assertEquals("Buy for $0.99", text(detail.getWindow().getDecorView(), R.id.detail_buy_button));

        // Deck 1 is the card game itself, sold outside the app.
        detail = openDetail(new Intent(main, StoreDetailActivity.class).putExtra("deckID", 1));
        TextView buy = (TextView) detail.findViewById(R.id.detail_buy_button);
        assertEquals("Buy Now", buy.getText().toString());
        buy.performClick();
        Intent link = started();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://shop.example/card-game", link.getDataString());
    }

    @Test
    public void aPurchaseAddsItsDeckOnlyOnceThePlayStoreCompletesIt() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StoreDetailActivity.class)
                .putExtra("title", "Party Deck").putExtra("price", "$0.99")
                .putExtra("productId", PARTY).putExtra("deckID", 2);
        StoreDetailActivity detail = openDetail(intent);
        detail.findViewById(R.id.detail_buy_button).performClick();
        Device.settle();
        assertEquals(0, decksNamed("Party Deck"));

        // The test plays the Play Store reporting a completed purchase.
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"" + PARTY + "\"}");
        // RESULT_OK with response code 0, billing's OK value, and purchase data naming the
        // product; the deck, its questions, the store preference keyed by deck id "2" and the
        // toast all follow from this.
        detail.onActivityResult(1001, Activity.RESULT_OK, result);
        Device.settle();
        assertEquals(2, deck("Party Deck").getQuestions().size());
        assertTrue(detail.getSharedPreferences(detail.getString(R.string.store_pref_key), Context.MODE_PRIVATE)
                .getBoolean("2", false));
        assertEquals("Deck purchased!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ownedDecksAreDownloadedOnceOnStart() throws Exception {
        // Test code sets the billing stand-in to paid: the bundle of every deck is owned.
        Device.installBilling(new BillingService(RuntimeEnvironment.getApplication(), server) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
                Bundle owned = super.getPurchases(apiVersion, packageName, type, token);
                owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST",
                        new ArrayList<>(Arrays.asList("com.telrinia.votinggameapp.bundle")));
                return owned;
            }
        });
        launchMain();
        // The second launch checks that owned decks already stored are not added again.
        launchMain();
        assertEquals(1, decksNamed("Party Deck"));
        assertEquals(1, decksNamed("Deep Thoughts"));
        assertEquals(2, deck("Party Deck").getQuestions().size());
        assertEquals(3, deck("Deep Thoughts").getQuestions().size());
    }
}
