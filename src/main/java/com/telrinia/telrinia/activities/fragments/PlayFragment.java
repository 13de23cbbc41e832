/*
 * Shows the questions of all active decks as a shuffled swipeable card stack and records a vote,
 * or a skip, for each card. loadQuestions fills both the data list and the CardsDataAdapter in the
 * same order, and dataIdx tracks which of them is the top card. Every vote or skip advances
 * dataIdx through incrementIndex, which reshuffles and restarts the stack once every card has been
 * shown. While a card is dragged, the listener fades in and enlarges a thumb image. The first vote
 * in each direction goes through an explanatory dialog, which stores a preference so later votes
 * in that direction are sent straight away.
 */
package com.telrinia.telrinia.activities.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.telrinia.telrinia.R;
import com.telrinia.telrinia.classes.Deck;
import com.telrinia.telrinia.classes.Question;
import com.telrinia.telrinia.classes.Utilities;
import com.wenchao.cardstack.CardStack;

import eightbitlab.com.blurview.BlurView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * PlayFragment. Shows the question cards of the active decks and handles voting on them.
 */
public class PlayFragment extends Fragment {

    /**
     * Read and cleared only in onResume, so the reload happens the next time this fragment
     * resumes.
     */
    public static boolean FILTERCHANGED = false; // static flag to enable the deck filter to notify this class that state change has occurred

    /**
     * Kept in the same order as the adapter's items so dataIdx points at the same question in
     * both.
     */
    private ArrayList<Question> data = new ArrayList<>();
    /**
     * Position of the current top card in data and in the adapter.
     */
    private int dataIdx = 0;
    private CardsDataAdapter adapter;
    private ImageView thumbUp;
    private ImageView thumbDown;
    /**
     * Decoded once; each drag event scales a new copy from these rather than from the displayed
     * image.
     */
    private Bitmap thumbUpBitmap;
    private Bitmap thumbDownBitmap;
    /**
     * Measured size of the thumb view, filled by the layout listener and used as the 1x size when
     * scaling.
     */
    private int thumbWidth;
    private int thumbHeight;
    private CardStack mCardStack;

    public PlayFragment() {
        // Required empty public constructor
    }

    public static PlayFragment newInstance() {
        return new PlayFragment();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (FILTERCHANGED) { // flag triggered, reset and reload
            loadQuestions();
            // Cleared after loading so later resumes skip the reload until the flag is set again.
            FILTERCHANGED = false;
        }
    }

    /**
     * Loads the active questions of all active decks from the database, shuffled, into the adapter.
     */
    private void loadQuestions() {
        // Deck rows whose active column holds "1".
        List<Deck> decks = Deck.find(Deck.class, "active = ?", "1");
        ArrayList<Question> questions = new ArrayList<>();
        for (Deck d : decks) {
            // The deck column is matched against the deck's id as text.
            List<Question> qs = Question.find(Question.class, "deck = ?", d.getId()+"");
            for (Question q : qs) {
                if (q.active) { // only add to play data if the question isn't toggled out
                    questions.add(q);
                }
            }
        }
        // Shuffled once across all decks, so cards from different decks are mixed together.
        Collections.shuffle(questions);

        data.clear();
        for (Question q : questions) {
            data.add(q);
        }
        // The adapter is emptied and refilled from data so both lists match, and the top card is
        // index 0 again.
        adapter.clear();
        adapter.addAll(data);
        dataIdx = 0;
    }

    /**
     * Reorders the questions already loaded without reading the database again.
     */
    private void shuffleQuestions() {
        Collections.shuffle(data);
        adapter.clear();
        adapter.addAll(data);
    }

    /**
     * Example: with 3 questions, the third discard moves dataIdx to 3, which equals data.size(),
     * so the deck is reshuffled, the stack restarts and dataIdx returns to 0.
     */
    private void incrementIndex() {
        dataIdx++;
        if (dataIdx == data.size()) {
            shuffleQuestions();
            // The adapter is set again and the stack reset so the stack rebuilds its cards from
            // the new order.
            mCardStack.setAdapter(adapter);
            mCardStack.reset(true);
            dataIdx = 0;
        }
    }

    /**
     * Creates an up or downvote alert dialog.
     * @param up whether to create an upvote
     * @param qid the serverID of the local Question question object
     */
    private void createAndShowAlertDialog(final boolean up, final String qid) {
        // Explains an up or down vote and sends it only if the user confirms, for the first swipe
        // in that direction.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Chain together various setter methods to set the dialog characteristics
        builder.setTitle(up ? "Upvote Question?" : "Downvote Question?");
        builder.setMessage(up ?
                "Dragging a question card to the right indicates you liked it. It will show up slightly more often next time you play." :
                "Dragging a question card to the left indicates you didn't like it. It will show up slightly less often next time you play."
        );

        // Add the buttons
        builder.setPositiveButton(up ? "UPVOTE" : "DOWNVOTE", new DialogInterface.OnClickListener() {
            // The vote is sent, and the card discarded, only when the user confirms.
            public void onClick(DialogInterface dialog, int id) {
                if (up) {
                    Utilities.upvote(qid);
                } else {
                    Utilities.downvote(qid);
                }
                // Uses 1 for an upvote and 0 for a downvote, the same direction values swipeEnd
                // checks, and then advances dataIdx to the next card.
                mCardStack.discardTop(up ? 1 : 0);
                incrementIndex();
                dialog.dismiss();
            }
        });
        // Cancel sends nothing and leaves both the card and dataIdx where they are.
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // Set shared prefs so that this dialog doesn't show up again.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        // The flag is written when the dialog is built, before the user answers, so even after
        // Cancel later swipes in that direction vote at once in swipeEnd.
        SharedPreferences.Editor editor = prefs.edit();
        if (up) {
            editor.putBoolean("upvoteDialogShown", true);
        } else {
            editor.putBoolean("downvoteDialogShown", true);
        }
        // commit writes synchronously, so the flag is set before the dialog appears.
        editor.commit();

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_play, container, false);

        Button skip = (Button) rootView.findViewById(R.id.skip_button);

        thumbUp = (ImageView) rootView.findViewById(R.id.thumbsup);
        thumbDown = (ImageView) rootView.findViewById(R.id.thumbsdown);

        // Both thumbs start fully transparent and only show while a card is dragged.
        thumbUp.setImageAlpha(0);
        thumbDown.setImageAlpha(0);
        thumbUpBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_up);
        thumbDownBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.thumb_down);

        // The thumb's size is known only after layout, so it is read in a global layout callback.
        ViewTreeObserver vto = thumbUp.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                thumbHeight =  thumbUp.getMeasuredHeight();
                thumbWidth =  thumbUp.getMeasuredWidth();
                ViewTreeObserver obs = thumbUp.getViewTreeObserver();
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // The listener removes itself so the size is recorded only on the first layout
                    // pass; the older method name is used below API 16.
                    obs.removeOnGlobalLayoutListener(this);
                } else {
                    obs.removeGlobalOnLayoutListener(this);
                }
            }
        });

        mCardStack = (CardStack) rootView.findViewById(R.id.container);
        mCardStack.setContentResource(R.layout.card_nopicture); // by default, show the text-only card layout
        mCardStack.setStackMargin(20);

        // The adapter must exist before loadQuestions, which clears and fills it.
        adapter = new CardsDataAdapter(getContext());
        loadQuestions();

        mCardStack.setAdapter(adapter);
        mCardStack.setListener(new VotingGameCardStackListener());

        skip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("SKIP", "skip pressed");
                // Skipping discards the top card with direction 2, which swipeEnd groups with the
                // dislike side, and then reports a skip for the question at dataIdx.
                mCardStack.discardTop(2);
                // Guards getItem when no questions are loaded.
                if (!adapter.isEmpty()) {
                    Utilities.skip(adapter.getItem(dataIdx).serverId);
                }
                incrementIndex();
            }
        });

        return rootView;
    }

    private class VotingGameCardStackListener implements CardStack.CardEventListener {

        /**
         * Drag distance at which a thumb reaches full opacity and twice its measured size.
         */
        private static final int swipeMaxThreshold = 350;

        @Override
        public boolean swipeEnd(int direction, float distance) { // determines how much of the distance moved must pass to upvote or downvote
            // The return value tells the card stack whether this swipe discards the card.
            boolean discard = false;
            thumbUp.setImageAlpha(0);
            thumbDown.setImageAlpha(0);
            // At 100 or less nothing is sent, both thumbs stay hidden and false is returned.
            if (distance > 100) {
                SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
                discard = true;
                // The top card's server id, captured before any vote is sent.
                String id = adapter.getItem(dataIdx).serverId;
                if (direction != 0 && direction != 2) { // any direction other than 0 and 2 counts as a like
                    // Liked Question
                    if (!prefs.getBoolean("upvoteDialogShown", false)) {
                        createAndShowAlertDialog(true, id);
                        discard = false; // the dialog's vote button discards the card
                    } else {
                        Utilities.upvote(id);
                    }
                    Log.d("swipelistener", "like question #" + adapter.getItem(dataIdx).serverId);
                } else {
                    // Didn't like question
                    if (!prefs.getBoolean("downvoteDialogShown", false)) {
                        createAndShowAlertDialog(false, id);
                        discard = false;
                    } else {
                        Utilities.downvote(id);
                    }
                    Log.d("swipelistener", "dont like question #" + adapter.getItem(dataIdx).serverId);
                }

                // Only a vote sent directly advances dataIdx here; the dialog path advances it in
                // its UPVOTE/DOWNVOTE handler.
                if (discard) {
                    incrementIndex();
                }
            }
            return discard;
        }

        @Override
        public void topCardTapped() {
            // do nothing
        }

        @Override
        public boolean swipeContinue(int direction, float distanceX, float distanceY) { // handles thumbUp/thumbDown size as it's swiped
            Log.d("swipe", "swipe contiuned: "+distanceX);
            Log.d("swipe", "swipe contiuned: "+ ((Question) mCardStack.getAdapter().getItem(mCardStack.getCurrIndex())).text);
            if (distanceX > 50) { // only do the thumb thing if they've already started moving.
                // Example: distanceX 175 gives a ratio of 0.5, so alpha is (int)(255 * 0.5) = 127
                // and the thumb is 1.5 times its measured size; beyond 350 these are capped at 255
                // and twice the size.
                float ratio = distanceX / swipeMaxThreshold;
                if (direction == 1 || direction == 3) { // swiped right
                    Log.d("swipe", "swipe contiuned: went right");
                    thumbDown.setImageAlpha(0);
                    thumbUp.setImageAlpha(distanceX > swipeMaxThreshold ? 255 : (int)(255 * ratio));

                    // A new scaled bitmap is made on every drag event, from the unscaled original
                    // decoded in onCreateView.
                    thumbUp.setImageBitmap(
                            Bitmap.createScaledBitmap(thumbUpBitmap,
                                    distanceX > swipeMaxThreshold ? (thumbWidth * 2) : (int)(thumbWidth * (1.0 + ratio)),
                                    distanceX > swipeMaxThreshold ? (thumbHeight * 2) : (int)(thumbHeight * (1.0 + ratio)),
                                    true)
                    );
                }
                else { // swiped left or some other direction
                    Log.d("swipe", "swipe contiuned: went left");
                    thumbUp.setImageAlpha(0);
                    thumbDown.setImageAlpha(distanceX > swipeMaxThreshold ? 255 : (int)(255 * ratio));

                    thumbDown.setImageBitmap(
                            Bitmap.createScaledBitmap(thumbDownBitmap,
                                    distanceX > swipeMaxThreshold ? (thumbWidth * 2) : (int)(thumbWidth * (1.0 + ratio)),
                                    distanceX > swipeMaxThreshold ? (thumbHeight * 2) : (int)(thumbHeight * (1.0 + ratio)),
                                    true)
                    );
                }
            } else {
                thumbDown.setImageAlpha(0);
                thumbUp.setImageAlpha(0);
            }
            // Both thumbs are redrawn whichever branch ran, so a hidden thumb clears straight
            // away.
            thumbDown.invalidate();
            thumbUp.invalidate();
            // Always returns true, whatever the distance.
            return true;
        }

        @Override
        public boolean swipeStart(int direction, float distance) {
            // Returns false for every swipe start; drag feedback begins only in swipeContinue.
            return false;
        }

        @Override
        public void discarded(int mIndex, int direction) {
            // do nothing
        }
    }

    /**
     * Custom ArrayAdapter used to add Question items to the CardStack.
     */
    public class CardsDataAdapter extends ArrayAdapter<Question> {
        /**
         * The layout passed to super is not used by getView, which inflates its own card layout
         * for each question.
         */
        public CardsDataAdapter(Context context) {
            super(context, R.layout.card_nopicture);
        }

        @Override
        public View getView(int position, View contentView, ViewGroup parent) {
            // contentView is never reused; a fresh card view is inflated on every call.
            Question q = getItem(position);
            if (q.hasPhoto) { // use the "picture" card and a placeholder
                contentView = getActivity().getLayoutInflater().inflate(R.layout.card_picture, null);
                ImageView img = (ImageView) contentView.findViewById(R.id.card_picture);
                final ProgressBar progress = (ProgressBar) contentView.findViewById(R.id.progress);
                progress.setVisibility(View.VISIBLE);
                // The progress bar is hidden only on success; on error it stays visible.
                Picasso.with(getContext()).load(q.getImageUrl()).into(img, new Callback() {
                    @Override
                    public void onSuccess() {
                        progress.setVisibility(View.GONE);
                    }

                    @Override
                    public void onError() {
                        // do nothing for now
                    }
                });
                TextView attribution = (TextView) contentView.findViewById(R.id.attributionText);
                BlurView blurView = (BlurView) contentView.findViewById(R.id.blurView);
                // When there is an attribution name, the attribution URL and name become an HTML
                // link, and LinkMovementMethod makes it tappable.
                if (!q.attributionName.equals("")) {
                    Log.d("Play", "attribution: "+q.attributionName);
                    attribution.setText(Html.fromHtml("Photo: <a href=\""+q.attributionUrl +"\">" +q.attributionName +"</a>"));
                    attribution.setMovementMethod(LinkMovementMethod.getInstance());
                } else {
                    attribution.setText("");
                }
            } else {
                contentView = getActivity().getLayoutInflater().inflate(R.layout.card_nopicture, null);
                ImageView watermark = (ImageView) contentView.findViewById(R.id.watermark);
                int deckID = q.deck.deckID;
                // Decks with ids 2, 3 or 6 load a watermark image numbered by their id; every
                // other deck loads image 1.
                if (deckID == 2 || deckID == 3 || deckID == 6) {
                    Picasso.with(getContext()).load("http://s3.amazonaws.com/voting-game-images/TVG_deck_" + deckID + ".png").into(watermark);
                } else { // if it isn't one of the deck that have custom watermark sections, use the default
                    Picasso.with(getContext()).load("http://s3.amazonaws.com/voting-game-images/TVG_deck_1.png").into(watermark);
                }
            }
            // Both card layouts contain a view with id text, so the question text is set the same
            // way for either one.
            TextView textView = (TextView) contentView.findViewById(R.id.text);
            textView.setText(q.text);
            return contentView;
        }
    }
}
