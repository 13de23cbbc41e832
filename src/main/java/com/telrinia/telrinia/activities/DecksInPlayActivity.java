/*
 * Shows every stored deck in a list whose check boxes put decks into or out of play, saving each
 * change to the Deck record and setting PlayFragment.FILTERCHANGED. The adapter binds each Deck to
 * a DeckHolder row and routes check box clicks through one-off dialogs, whose shown state is kept
 * as boolean flags in this activity's private preferences. Unchecking goes through deselect, which
 * counts active decks in storage so that at least one deck stays in play; showDeselectDialog
 * explains a refused deselection.
 */
package com.telrinia.telrinia.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.activities.fragments.PlayFragment;
import com.telrinia.telrinia.classes.Deck;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class DecksInPlayActivity extends ActionBarActivity
{
    /**
     * Activity-private preferences holding the "firsttime" and "firsttimeexperiments" flags, which
     * stop the one-off dialogs from showing again once set.
     */
    SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // getPreferences returns a file scoped to this activity, so these flags are kept apart
        // from the named preferences MainActivity uses.
        prefs = getPreferences(Context.MODE_PRIVATE);
        getSupportActionBar().setTitle(getString(R.string.decks_in_play));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setContentView(R.layout.activity_decksinplay);
        final RecyclerView listView = (RecyclerView) findViewById(R.id.decks_list);
        listView.setLayoutManager(new LinearLayoutManager(this));
        // All decks are loaded once here, active or not; the adapter keeps this list, so decks
        // saved elsewhere while the screen is open do not appear until it is recreated.
        final List<Deck> decks = Deck.listAll(Deck.class);
        listView.setAdapter(new DecksInPlayAdapter(decks));
    }

    private void showDeselectDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Can't unselect deck");
        builder.setMessage("At least one deck must be in play.");
        builder.setPositiveButton("Got it!", new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes the deck out of play unless it is the last active one, whose box is then checked again.
     */
    private boolean deselect(Deck d, CheckBox box)
    {
        // Counts active rows in storage, not in the adapter list. With two active decks the count
        // is 2 and the deck is switched off; with one active deck the count is 1 and the refusal
        // path runs.
        if (Deck.count(Deck.class, "active = ?", new String[]{"1"}) > 1) {
            d.active = false;
            d.save();
            return true;
        }
        showDeselectDialog();
        // The click has already unchecked the box, so it is checked again to match the deck that
        // stays active.
        box.setChecked(true);
        return false;
    }

    /**
     * Asks for confirmation the first time any deck is unchecked; YES runs deselect, and cancel
     * checks the box again.
     */
    private void showDeselectFirstTimeDialog(final Deck d, final CheckBox box)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Deselect deck?");
        builder.setMessage("Deselecting a deck will remove the deck from play");
        builder.setPositiveButton("YES", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialogInterface, int i)
            {
                // FILTERCHANGED is set only when deselect actually took the deck out of play.
                if (deselect(d, box)) {
                    PlayFragment.FILTERCHANGED = true;
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                box.setChecked(true);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        // The flag is written as soon as the dialog is built, whichever button is later pressed,
        // so later unchecks skip this dialog.
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firsttime", true);
        editor.commit();
        dialog.show();
    }

    /**
     * One-off notice for the deck whose deckID is 8; its button sets the deck active, saves it and
     * sets FILTERCHANGED.
     */
    private void showExperimentsDialog(final Deck d)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Experimental Questions");
        builder.setMessage("This deck includes experimental\n" +
                "questions. Swipe the ones you like to the right and the ones you don't to the left.");
        builder.setPositiveButton("GOT IT!", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                d.active = true;
                d.save();
                PlayFragment.FILTERCHANGED = true;
            }
        });
        AlertDialog dialog = builder.create();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("firsttimeexperiments", true);
        editor.commit();
        dialog.show();
    }

    private class DecksInPlayAdapter extends RecyclerView.Adapter<DeckHolder>
    {

        private List<Deck> decks;

        public DecksInPlayAdapter(List<Deck> decks)
        {
            this.decks = decks;
        }

        @Override
        public DeckHolder onCreateViewHolder(ViewGroup viewGroup, int i)
        {
            // Inflates with attachToRoot false because RecyclerView attaches the row itself.
            return new DeckHolder(LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.decksinplay_row, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(final DeckHolder deckHolder, int i)
        {
            final Deck d = decks.get(i);
            deckHolder.deckName.setText(d.name);
            deckHolder.numQuestions.setText(d.size + " cards");
            // Rows are recycled, so the box state and the click listener below are reset on every
            // bind rather than set once in DeckHolder.
            deckHolder.checkBox.setChecked(d.active);
            // Picasso loads the deck's image by deckID from the network and shows defaultdeck
            // until it arrives.
            Picasso.with(getApplicationContext()).load("https://images.deckapp.example/deck_" + d.deckID + ".png").placeholder(R.drawable.defaultdeck).into(deckHolder.image);
            deckHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The listener runs after the box has toggled, so isChecked gives the new
                    // state. The deck with deckID 8 gets the experiments notice on its first
                    // click, before any other check.
                    if(d.deckID == 8 && !prefs.getBoolean("firsttimeexperiments", false)) {
                        showExperimentsDialog(d);
                    }
                    else if(!deckHolder.checkBox.isChecked() && !prefs.getBoolean("firsttime", false)) {
                            showDeselectFirstTimeDialog(d, deckHolder.checkBox);
                    }
                    else {
                        // Checking saves the deck active directly; unchecking goes through
                        // deselect, which may refuse and check the box again.
                        if(deckHolder.checkBox.isChecked()) {
                            d.active = true;
                            d.save();
                        }
                        else {
                            deselect(d, deckHolder.checkBox);
                        }
                        // FILTERCHANGED is set after either branch, whether or not deselect
                        // changed anything.
                        PlayFragment.FILTERCHANGED = true;
                    }
                }
            });
        }

        @Override
        public long getItemId(int i)
        {
            // Row positions double as item IDs.
            return i;
        }

        @Override
        public int getItemCount()
        {
            return decks.size();
        }
    }

    /**
     * Caches the four row views, looked up once per inflated row.
     */
    private class DeckHolder extends RecyclerView.ViewHolder
    {
        TextView deckName;
        TextView numQuestions;
        CheckBox checkBox;
        CircleImageView image;
        public DeckHolder(View itemView)
        {
            super(itemView);
            deckName = (TextView) itemView.findViewById(R.id.deck_name);
            numQuestions = (TextView) itemView.findViewById(R.id.num_questions);
            checkBox = (CheckBox) itemView.findViewById(R.id.checkbox);
            image = (CircleImageView) itemView.findViewById(R.id.deck_image);
        }
    }
}
