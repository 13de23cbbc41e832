/*
 * Checks the local decks that app starts leave behind, reading the Deck and Question records once
 * the app's server calls have settled. The first test reads what the first start stored. It then
 * runs onCreate again as a later start and compares local row ids to tell refetched questions from
 * kept ones. The second test drops all server requests and wipes the records and preferences to
 * act as a fresh install. It then checks that the starter deck is filled on the next start with
 * network.
 */
package com.telrinia.telrinia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.telrinia.telrinia.AppTest;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Question;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TreeSet;

import stubs.Device;

public class StartTest extends AppTest {

    /**
     * A TreeSet compares with Set.of regardless of order, but it merges duplicates, so the tests
     * assert size as well.
     */
    private static Set<String> serverIds(Deck deck) {
        Set<String> ids = new TreeSet<>();
        for (Question q : deck.getQuestions()) {
            ids.add(q.serverId);
        }
        return ids;
    }

    private static Set<Long> localIds(Deck deck) {
        Set<Long> ids = new TreeSet<>();
        for (Question q : deck.getQuestions()) {
            ids.add(q.getId());
        }
        return ids;
    }

    @Test
    public void firstStartCreatesBothDecksAndLaterStartsFetchExperimentsAgain() throws Exception {
        Deck starter = deck("Starter Deck");
        assertEquals(1, starter.deckID);
        assertFalse(starter.editable);
        assertTrue(starter.active);
        assertEquals(Set.of("101", "102", "103"), serverIds(starter));
        assertEquals(3, starter.size);
        Deck experiments = deck("Experiments");
        assertEquals(8, experiments.deckID);
        assertFalse(experiments.active);
        assertEquals(Set.of("801", "802"), serverIds(experiments));
        assertEquals("http://shop.example/card-game", TelriNiaApplication.BUYLINK);

        Set<Long> starterRows = localIds(starter);
        Set<Long> experimentRows = localIds(experiments);
        // Running onCreate again acts as a later start; settle waits until its server calls and
        // their main-thread work are done.
        RuntimeEnvironment.getApplication().onCreate();
        Device.settle();

        assertEquals(2, Deck.count(Deck.class));
        experiments = deck("Experiments");
        assertEquals(Set.of("801", "802"), serverIds(experiments));
        assertEquals(2, experiments.size);
        // Changed row ids show that Experiments was stored again, while the starter deck keeps the
        // same rows.
        assertNotEquals(experimentRows, localIds(experiments));
        assertEquals(starterRows, localIds(deck("Starter Deck")));
        assertEquals(3, deck("Starter Deck").size);
    }

    @Test
    public void startsWithoutNetworkKeepTheirQuestionsAndFetchTheStarterDeckLater() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        try {
            server.down = true;
            app.onCreate();
            Device.settle();
            assertEquals(Set.of("801", "802"), serverIds(deck("Experiments")));
            assertEquals(2, deck("Experiments").size);

            // A fresh install whose first start has no network.
            Question.deleteAll(Question.class);
            Deck.deleteAll(Deck.class);
            app.getSharedPreferences("tvg", Context.MODE_PRIVATE).edit().clear().commit();
            app.onCreate();
            Device.settle();
            assertEquals(0, deck("Starter Deck").size);
        } finally {
            server.down = false;
        }
        app.onCreate();
        Device.settle();
        assertEquals(2, Deck.count(Deck.class));
        assertEquals(Set.of("101", "102", "103"), serverIds(deck("Starter Deck")));
        assertEquals(3, deck("Starter Deck").size);
        assertEquals(Set.of("801", "802"), serverIds(deck("Experiments")));
    }
}
