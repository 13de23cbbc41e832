/*
 * Lists every saved Deck in a RecyclerView and lets the user create new decks. Decks are read from
 * the database in onCreateView and again on every onResume, and each read wraps the list in a
 * fresh DecksAdapter, which fills one DeckHolder per row. The floating button opens a name dialog
 * whose OK button creates the deck and opens DeckActivity for it. Tapping a row also opens
 * DeckActivity, and both paths pass the deck's database id in the "deck_db_id" extra.
 */
package com.telrinia.telrinia.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.activities.DeckActivity;
import com.telrinia.telrinia.classes.Deck;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class DecksFragment extends Fragment {

    /**
     * Set only by the dialog's OK handler, to the text exactly as typed.
     */
    private String newDeckName;
    /**
     * Replaced rather than changed on each load; every DecksAdapter keeps its own reference to the
     * list it was built with.
     */
    private List<Deck> decks;
    private RecyclerView list;

    public DecksFragment() {
        // Required empty public constructor
    }

    public static DecksFragment newInstance() {
        return new DecksFragment();
    }

    /**
     * Reads all Deck rows and, once the RecyclerView exists, swaps in a new adapter. On the first
     * onCreateView call list is still null, so only decks is filled here and the adapter is
     * attached after inflation.
     */
    public void loadDecks() {
        decks = Deck.listAll(Deck.class);
        if (list != null) {
            // The application context handed to the adapter is not an Activity, which is why the
            // row click listener must add FLAG_ACTIVITY_NEW_TASK.
            list.setAdapter(new DecksAdapter(getActivity().getApplicationContext(), decks));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("DecksFragment", "onResume called");
        // Reloading here picks up decks created or changed while the fragment was off screen, such
        // as in DeckActivity.
        loadDecks();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        loadDecks();

        // decks was already filled by the loadDecks call above; list is assigned here, so the
        // adapter set below can use it.
        View rootView = inflater.inflate(R.layout.fragment_decks, container, false);
        list = (RecyclerView)rootView.findViewById(R.id.decks_list);

        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        list.setAdapter(new DecksAdapter(getActivity().getApplicationContext(), decks));



        FloatingActionButton button = (FloatingActionButton)rootView.findViewById(R.id.addDeck);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle("Create A New Deck");

                // The dialog builder supplies the parent, so the custom view is inflated without
                // one.
                View view = getActivity().getLayoutInflater().inflate(R.layout.title_dialog, null);
                final EditText input = (EditText) view.findViewById(R.id.title_text);
                // The cursor stays hidden until the field is tapped, which the listener below
                // turns it back on for.
                input.setCursorVisible(false);

                input.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        input.setCursorVisible(true);
                    }
                });
                builder.setView(view);

        // Set up the buttons
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The name is passed on with no check here, so an empty or duplicate name
                        // reaches createNewDeck unchanged.
                        newDeckName = input.getText().toString();
                        Deck deck = Deck.createNewDeck(newDeckName);
                        Intent i = new Intent(getActivity(), DeckActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // The new deck's database id lets DeckActivity load this exact row.
                        i.putExtra("deck_db_id", deck.getId());
                        startActivity(i);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling creates nothing and leaves newDeckName as it was.
                        dialog.cancel();
                    }
                });

                builder.show();
            }
        });

        return rootView;
    }

    /**
     * Binds each Deck to a deck_row_layout row and starts DeckActivity when a row is tapped.
     */
    private class DecksAdapter extends RecyclerView.Adapter<DeckHolder> {

        private Context context;
        private List<Deck> decks;

        public DecksAdapter(Context context, List<Deck> decks) {
            this.context = context;
            this.decks = decks;
        }


        @Override
        public long getItemId(int position) {
            // The id is just the position, so it shifts whenever the list order changes.
            return position;
        }

        @Override
        public int getItemCount() {
            return decks.size();
        }

        @Override
        public DeckHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeckHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.deck_row_layout, parent, false));
        }

        @Override
        public void onBindViewHolder(DeckHolder holder, int position) {
            // final so the click listener below captures this row's deck.
            final Deck deck = decks.get(position);
            holder.nameView.setText(deck.name);
            // Example: a deck with size 12 shows "12 Cards".
            holder.sizeView.setText(deck.size + " Cards");
            if (deck.deckID != -1) {
                // The image address is built from deckID; the default deck drawable shows while
                // the download runs.
                Picasso.with(getContext()).load("http://s3.amazonaws.com/voting-game-images/deck_"+deck.deckID+".png")
                        .placeholder(R.drawable.defaultdeck)
                        .into(holder.image);
            } else { // a recycled row may hold another deck's picture, or still be loading it
                Picasso.with(getContext()).load(R.drawable.defaultdeck).into(holder.image);
            }

            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // context is the application context passed in from loadDecks.
                    Intent intent = new Intent(context, DeckActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("deck_db_id", deck.getId());
                    context.startActivity(intent);
                }
            });
        }

    }

    /**
     * Looks up the name, size and image views once per row so binding does not search the view
     * tree again.
     */
    private class DeckHolder extends RecyclerView.ViewHolder {

        View rowView;
        TextView nameView;
        TextView sizeView;
        CircleImageView image;

        public DeckHolder(View rowView) {
            super(rowView);
            this.rowView = rowView;
            nameView = (TextView) rowView.findViewById(R.id.deck_name);
            sizeView = (TextView) rowView.findViewById(R.id.deck_size);
            image = (CircleImageView) rowView.findViewById(R.id.deck_image);
        }
    }
}
