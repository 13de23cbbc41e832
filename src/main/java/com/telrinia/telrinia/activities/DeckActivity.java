/*
 * Shows one deck's questions, loaded from the database, in a list where each row's checkbox saves
 * whether that question is in play. Every tap on a checkbox also sets PlayFragment.FILTERCHANGED.
 * Only an editable deck shows the add button and lets a row be tapped, and both start
 * QuestionActivity. Adding passes "deck_db_id" and editing passes "question_id". The list is
 * rebuilt from the database in onResume, so changes made in QuestionActivity appear when the user
 * comes back.
 */
package com.telrinia.telrinia.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.telrinia.telrinia.R;
import com.telrinia.telrinia.activities.fragments.PlayFragment;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Question;

import java.util.List;

/**
 * One deck's questions, found by the database id in the extra "deck_db_id". Each question can be
 * toggled out of play; an editable deck adds and edits its questions through QuestionActivity.
 */
public class DeckActivity extends ActionBarActivity {

    /**
     * Loaded once in onCreate; onResume rereads its questions through it each time the screen
     * returns.
     */
    private Deck deck;
    private RecyclerView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deck);
        // An intent without the extra looks up id -1, and the code that follows then uses deck as
        // it is.
        deck = Deck.findById(Deck.class, getIntent().getLongExtra("deck_db_id", -1));
        getSupportActionBar().setTitle(deck.name);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        list = (RecyclerView) findViewById(R.id.questions_list);
        list.setLayoutManager(new LinearLayoutManager(this));

        FloatingActionButton add = (FloatingActionButton) findViewById(R.id.addQuestion);
        // A deck that is not editable hides the add button entirely, and its rows get no click
        // listener in onBindViewHolder.
        if (deck.editable) {
            add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(DeckActivity.this, QuestionActivity.class);
                    i.putExtra("deck_db_id", deck.getId());
                    startActivity(i);
                }
            });
        } else {
            add.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        // Builds a new adapter from the database on every resume instead of changing the old list
        // in place, so additions and deletions need no per-item notification.
        super.onResume();
        // Questions added, edited or deleted in QuestionActivity show up on return.
        list.setAdapter(new QuestionsAdapter(deck.getQuestions()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Wraps the list read in onResume; a new adapter replaces it each time, so its list is never
     * changed.
     */
    private class QuestionsAdapter extends RecyclerView.Adapter<QuestionHolder> {

        private List<Question> questions;

        public QuestionsAdapter(List<Question> questions) {
            this.questions = questions;
        }

        @Override
        public int getItemCount() {
            return questions.size();
        }

        @Override
        public QuestionHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new QuestionHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.question_row, parent, false));
        }

        @Override
        public void onBindViewHolder(final QuestionHolder holder, int position) {
            final Question q = questions.get(position);
            holder.textView.setText(q.text);
            holder.checkBox.setChecked(q.active);
            // A click has already flipped the box when this runs, so isChecked() is the new state,
            // which is saved to the question at once.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    q.active = holder.checkBox.isChecked();
                    q.save();
                    // Raised on every toggle; it is left to PlayFragment to read it.
                    PlayFragment.FILTERCHANGED = true;
                }
            });
            // Both this branch and the add button depend on the same deck.editable flag, so a
            // non-editable deck offers no way into QuestionActivity.
            if (deck.editable) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(DeckActivity.this, QuestionActivity.class);
                        i.putExtra("question_id", q.getId());
                        startActivity(i);
                    }
                });
            }
        }
    }

    /**
     * Looks up the row's checkbox and text once, so binding does not search the row again.
     */
    private class QuestionHolder extends RecyclerView.ViewHolder {

        CheckBox checkBox;
        TextView textView;

        public QuestionHolder(View rowView) {
            super(rowView);
            checkBox = (CheckBox) rowView.findViewById(R.id.question_active);
            textView = (TextView) rowView.findViewById(R.id.question_text);
        }
    }
}
