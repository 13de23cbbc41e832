/*
 * Drives DecksInPlayActivity, opened from the main screen's filter item or built alone, and checks
 * its rules. An unchecked deck's first tap shows a note that must be confirmed to put it in play,
 * while backing out leaves it out. Deselecting a deck asks for confirmation, and the last active
 * deck can't be removed. The check against the database and the cards dealt afterwards is made
 * after each step.
 */
package com.telrinia.telrinia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrinia.telrinia.AppTest;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.classes.Question;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;

import stubs.Device;

public class DecksInPlayTest extends AppTest {

    /**
     * Builds the filter screen on its own, without the main screen, and returns its deck list.
     */
    private static RecyclerView openFilter() {
        return (RecyclerView) Robolectric.buildActivity(DecksInPlayActivity.class).setup().get()
                .findViewById(R.id.decks_list);
    }

    @Test
    public void uncheckedDecksLeavePlayButTheLastActiveDeckStays() throws Exception {
        ActivityController<MainActivity> main = launchMain();
        // Choosing the filter item starts DecksInPlayActivity; main is paused and stopped as it
        // would be behind another screen.
        main.get().onOptionsItemSelected(menu(main.get()).findItem(R.id.action_filter));
        main.pause().stop();
        DecksInPlayActivity filter = Robolectric.buildActivity(DecksInPlayActivity.class, started()).setup().get();
        Device.settle();
        RecyclerView list = (RecyclerView) filter.findViewById(R.id.decks_list);
        assertEquals("Starter Deck", text(list.getChildAt(0), R.id.deck_name));
        // The filter writes its count as "3 cards", unlike My Decks' "3 Cards".
        assertEquals("3 cards", text(list.getChildAt(0), R.id.num_questions));
        CheckBox starter = (CheckBox) list.getChildAt(0).findViewById(R.id.checkbox);
        CheckBox experiments = (CheckBox) list.getChildAt(1).findViewById(R.id.checkbox);

        // Confirming the note puts "Experiments" in play; the next tap and confirm take "Starter
        // Deck" out.
        experiments.performClick();
        confirmDialog();
        starter.performClick();
        confirmDialog();
        assertTrue(deck("Experiments").active);
        assertFalse(deck("Starter Deck").active);

        // With "Experiments" the only active deck, unchecking it is refused: the box stays checked
        // and a message explains why.
        experiments.performClick();
        Device.settle();
        assertTrue(experiments.isChecked());
        assertTrue(deck("Experiments").active);
        assertEquals("At least one deck must be in play.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        filter.finish();
        // Restarting and resuming main after the filter closes rebuilds the cards from the active
        // decks only, so their server ids must be exactly the two below.
        main.restart().resume();
        Device.settle();
        CardStack cards = find(main.get(), CardStack.class);
        Set<String> inPlay = new TreeSet<>();
        for (int i = 0; i < cards.getAdapter().getCount(); i++) {
            inPlay.add(((Question) cards.getAdapter().getItem(i)).serverId);
        }
        assertEquals(Set.of("801", "802"), inPlay);
    }

    @Test
    public void theFirstDeselectOfTheOnlyActiveDeckIsRefused() throws Exception {
        RecyclerView list = openFilter();
        CheckBox starter = (CheckBox) list.getChildAt(0).findViewById(R.id.checkbox);
        // Even after the dialog is confirmed, the only active deck stays in play and checked.
        starter.performClick();
        confirmDialog();
        assertTrue(deck("Starter Deck").active);
        assertTrue(starter.isChecked());
    }

    @Test
    public void aFirstTapThatChecksADeckAsksNothing() throws Exception {
        RecyclerView list = openFilter();
        // Closing the experiments note with back leaves the deck out; checking it later asks nothing.
        CheckBox experiments = (CheckBox) list.getChildAt(1).findViewById(R.id.checkbox);
        experiments.performClick();
        // Cancelling the note leaves "Experiments" out; the list is rebuilt so the next tap starts
        // from its saved state.
        ShadowDialog.getLatestDialog().cancel();
        list = openFilter();
        experiments = (CheckBox) list.getChildAt(1).findViewById(R.id.checkbox);
        // This second first-tap puts the deck in play straight away, with no dialog to confirm.
        experiments.performClick();
        assertTrue(deck("Experiments").active);
    }
}
