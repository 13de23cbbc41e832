/*
 * Runs DeckActivity and QuestionActivity in Robolectric against seeded decks and a recording game
 * server. Each step is followed by Device.settle() before checking the screen, the database and
 * the requests the server kept. The tests cover the My Decks list and new-deck dialog, adding,
 * editing and deleting a question in an editable deck, and switching a question of a server deck
 * out of play.
 */
package com.telrinia.telrinia.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.telrinia.telrinia.AppTest;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Question;
import com.wenchao.cardstack.CardStack;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

import stubs.Device;

public class DeckTest extends AppTest {

    /**
     * Opens the deck by its database id, the same extra the app itself sends, then settles pending
     * work before returning.
     */
    private static ActivityController<DeckActivity> openDeck(Deck deck) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeckActivity.class)
                .putExtra("deck_db_id", deck.getId());
        ActivityController<DeckActivity> screen = Robolectric.buildActivity(DeckActivity.class, intent).setup();
        Device.settle();
        return screen;
    }

    private static QuestionActivity openEditor(Intent intent) throws Exception {
        // Checks that the intent the app asked for really targets QuestionActivity before building
        // that activity from it.
        assertEquals(QuestionActivity.class.getName(), intent.getComponent().getClassName());
        QuestionActivity editor = Robolectric.buildActivity(QuestionActivity.class, intent).setup().get();
        Device.settle();
        return editor;
    }

    @Test
    public void myDecksListsEveryDeckAndTheNewDeckDialogOpensTheNamedDeck() throws Exception {
        MainActivity main = launchMain().get();
        choose(main, 1);
        RecyclerView list = (RecyclerView) main.findViewById(R.id.decks_list);
        // Expects the two seeded decks in order: "Starter Deck" with 3 cards, then a deck of 2
        // cards that the click below shows to be "Experiments".
        assertEquals(2, list.getChildCount());
        assertEquals("Starter Deck", text(list.getChildAt(0), R.id.deck_name));
        assertEquals("3 Cards", text(list.getChildAt(0), R.id.deck_size));
        assertEquals("2 Cards", text(list.getChildAt(1), R.id.deck_size));
        list.getChildAt(1).performClick();
        // Tapping a row must pass that deck's database id, which DeckActivity uses to load it.
        assertEquals((long) deck("Experiments").getId(), started().getLongExtra("deck_db_id", -1));

        main.findViewById(R.id.addDeck).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.title_text)).setText("Road Trip");
        // Confirming the dialog creates an editable deck under the typed name and starts
        // DeckActivity for it, whose title must match.
        confirmDialog();
        Deck created = deck("Road Trip");
        assertTrue(created.editable);
        DeckActivity screen = Robolectric.buildActivity(DeckActivity.class, started()).setup().get();
        assertEquals("Road Trip", screen.getSupportActionBar().getTitle());
    }

    @Test
    public void anEditableDeckAddsEditsAndDeletesQuestions() throws Exception {
        ActivityController<DeckActivity> screen = openDeck(Deck.createNewDeck("Mine"));
        screen.get().findViewById(R.id.addQuestion).performClick();
        QuestionActivity editor = openEditor(started());
        ((EditText) editor.findViewById(R.id.question)).setText("Who sings loudest?");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        Device.settle();
        // Saving from the menu finishes the editor, raises the deck's size and posts the question
        // with its deck name to the server.
        assertTrue(editor.isFinishing());
        assertEquals(1, deck("Mine").size);
        List<Map<String, String>> submitted = server.kept("saveCustomQuestion");
        assertEquals("Who sings loudest?", submitted.get(submitted.size() - 1).get("question"));
        assertEquals("Mine", submitted.get(submitted.size() - 1).get("deckName"));

        // The pause and resume drive onResume, which rebuilds the list from the database so the
        // new question appears.
        screen.pause().resume();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.questions_list);
        Device.settle();
        assertEquals("Who sings loudest?", text(list.getChildAt(0), R.id.question_text));
        list.getChildAt(0).performClick();
        editor = openEditor(started());
        EditText text = (EditText) editor.findViewById(R.id.question);
        text.setText("Who sings best?");
        // The keyboard's Done action also saves and finishes, replacing the question's text rather
        // than adding a new one.
        text.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(editor.isFinishing());
        Question question = deck("Mine").getQuestions().get(0);
        assertEquals("Who sings best?", question.text);

        editor = openEditor(new Intent(editor, QuestionActivity.class).putExtra("question_id", question.getId()));
        // Deleting from the menu removes the question and brings the deck's size back to 0.
        shadowOf(editor).clickMenuItem(R.id.action_delete);
        assertTrue(deck("Mine").getQuestions().isEmpty());
        assertEquals(0, deck("Mine").size);
    }

    @Test
    public void aQuestionToggledOutOfAServerDeckLeavesPlay() throws Exception {
        DeckActivity screen = openDeck(deck("Starter Deck")).get();
        // A server deck is not editable, so the add button is gone.
        assertEquals(View.GONE, screen.findViewById(R.id.addQuestion).getVisibility());
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.questions_list);
        assertEquals(3, list.getChildCount());
        String out = text(list.getChildAt(0), R.id.question_text);
        // Clicking the checkbox saves the question as inactive at once.
        list.getChildAt(0).findViewById(R.id.question_active).performClick();
        assertFalse(Question.find(Question.class, "text = ?", out).get(0).active);

        CardStack cards = find(launchMain().get(), CardStack.class);
        // A freshly launched main screen deals only the other two questions of the starter deck,
        // so the toggled one is out of play.
        assertEquals(2, cards.getAdapter().getCount());
        for (int i = 0; i < 2; i++) {
            assertFalse(out.equals(((Question) cards.getAdapter().getItem(i)).text));
        }
    }
}
