/*
 * Edits one question's text: with a "question_id" extra it loads and edits that stored Question,
 * otherwise it adds new text to the deck given by "deck_db_id" and submits it through
 * Utilities.submitQuestion. Saving is triggered by the keyboard's done or enter key or by the save
 * menu item, and delete removes an existing question; each save and each menu action closes the
 * activity.
 */
package com.telrinia.telrinia.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.telrinia.telrinia.R;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Question;
import com.telrinia.telrinia.classes.Utilities;

public class QuestionActivity extends ActionBarActivity {

    EditText text;
    /**
     * Null means a new question; set in onCreate when an existing question ID arrives.
     */
    Question q = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_question);
        text = (EditText) findViewById(R.id.question);
        // Labels the keyboard action "Save" and ties it to IME_ACTION_DONE, the action checked in
        // the listener below.
        text.setImeActionLabel("Save", EditorInfo.IME_ACTION_DONE);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // event is null for soft keyboard actions
                if(actionId == EditorInfo.IME_ACTION_DONE ||
                        (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    saveQuestion();
                    return true;
                }
                return false;
            }
        });

        // -1 marks an absent extra, so a question stored with ID -1 could not be opened here.
        long qid = getIntent().getLongExtra("question_id", -1);
        if(qid != -1) {
            q = Question.findById(Question.class, qid);
            text.setText(q.text);
            getSupportActionBar().setTitle("Custom Question");
        }
        else {
            getSupportActionBar().setTitle(R.string.new_question_title);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.addquestion_menu, menu);
        return true;
    }

    private void saveQuestion() {
        if(q == null) {
            Log.d("deck_id", "" + getIntent().getLongExtra("deck_db_id", -1));
            // The deck's database ID comes from the intent; the new text is added to that deck and
            // also submitted with the deck's name.
            Deck deck = Deck.findById(Deck.class,
                    getIntent().getLongExtra("deck_db_id", -1));
            deck.addQuestion(text.getText().toString());
            Utilities.submitQuestion(text.getText().toString(), deck.name);
        }
        else {
            // Editing changes only the text of the existing question and saves it in place;
            // nothing is submitted.
            q.text = text.getText().toString();
            q.save();
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_delete:
                // Delete removes only an existing question; for a new one it just closes without
                // saving.
                if(q != null)
                    q.delete();
                finish();
                break;
            case R.id.action_save:
                saveQuestion();
                break;
        }
        // Returns true for every item, including ones not handled above.
        return true;
    }
}
