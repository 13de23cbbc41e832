/*
 * Plays the question cards on the main screen. Swipes on the card stack vote on the top question,
 * a confirm dialog may stand before a vote, and skip sends a skip. After the last card the stack
 * begins again. The tests compare the votes sent to the server with the question that was under
 * the top card at swipe time.
 */
package com.telrinia.telrinia.activities.fragments;

import static org.junit.Assert.assertEquals;

import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrinia.telrinia.AppTest;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.activities.MainActivity;
import com.telrinia.telrinia.classes.Question;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Set;
import java.util.TreeSet;

import stubs.Device;

public class PlayTest extends AppTest {

    /**
     * The current index is the top card, which the next swipe acts on.
     */
    private static String top(CardStack cards) {
        return ((Question) cards.getAdapter().getItem(cards.getCurrIndex())).serverId;
    }

    @Test
    public void swipesVoteOnTheActiveQuestionsAndTheStackStartsAgain() throws Exception {
        MainActivity main = launchMain().get();
        CardStack cards = find(main, CardStack.class);
        ArrayAdapter adapter = cards.getAdapter();
        Set<String> inPlay = new TreeSet<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            inPlay.add(((Question) adapter.getItem(i)).serverId);
        }
        // Experiments is not active.
        assertEquals(Set.of("101", "102", "103"), inPlay);
        String credit = null;
        // Each visible card is checked; the last one found wins, which is the top card because the
        // stack adds it last.
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (cards.getChildAt(i).findViewById(R.id.attributionText) != null) {
                credit = ((TextView) cards.getChildAt(i).findViewById(R.id.attributionText)).getText().toString();
            }
        }
        assertEquals("Photo: A. Photographer", credit);

        String first = top(cards);
        // These baselines make the later checks count only the votes this test sends.
        int ups = sent("upvoteQuestion");
        int downs = sent("downvoteQuestion");
        // A 100 drag is too short to discard: the card returns, the index stays 0 and no vote goes
        // out.
        swipe(cards, 100);
        assertEquals(0, cards.getCurrIndex());
        assertEquals(ups, sent("upvoteQuestion"));

        swipe(cards, 300);
        confirmDialog();
        assertEquals(first, lastSent("upvoteQuestion"));
        assertEquals(1, cards.getCurrIndex());

        String second = top(cards);
        swipe(cards, -300);
        confirmDialog();
        assertEquals(second, lastSent("downvoteQuestion"));

        String third = top(cards);
        // No dialog is confirmed here; the assertions show this vote goes out without one.
        swipe(cards, 300);
        assertEquals(third, lastSent("upvoteQuestion"));
        assertEquals(ups + 2, sent("upvoteQuestion"));
        assertEquals(downs + 1, sent("downvoteQuestion"));
        // Discarding all three questions brings the stack back to the first card, with three cards
        // visible.
        assertEquals(0, cards.getCurrIndex());
        assertEquals(3, cards.getChildCount());
    }

    @Test
    public void aCancelledVoteDialogKeepsTheCardOnTop() throws Exception {
        MainActivity main = launchMain().get();
        CardStack cards = find(main, CardStack.class);
        String first = top(cards);
        int ups = sent("upvoteQuestion");
        swipe(cards, 300);
        // button2 is the dialog's negative button; cancelling leaves the card on top and sends
        // nothing.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        Device.settle();
        assertEquals(0, cards.getCurrIndex());
        assertEquals(ups, sent("upvoteQuestion"));

        swipe(cards, 300);
        assertEquals(first, lastSent("upvoteQuestion"));
        String second = top(cards);
        swipe(cards, 300);
        assertEquals(second, lastSent("upvoteQuestion"));
        assertEquals(2, cards.getCurrIndex());
    }

    @Test
    public void skipSendsASkipForTheTopCard() throws Exception {
        MainActivity main = launchMain().get();
        CardStack cards = find(main, CardStack.class);
        String first = top(cards);
        main.findViewById(R.id.skip_button).performClick();
        Device.settle();
        assertEquals(first, lastSent("skipQuestion"));
        assertEquals(1, cards.getCurrIndex());
    }
}
