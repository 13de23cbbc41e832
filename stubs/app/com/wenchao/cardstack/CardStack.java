package com.wenchao.cardstack;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

/**
 * Stand-in for the CardStack library, which no registry serves: a small working stack of swipeable
 * cards, written from what PlayFragment calls. It shows the adapter's views from the current index
 * on, the top card last; the top card follows a drag, and the listener decides on release whether
 * it is discarded. Directions: 0 up-left, 1 up-right, 2 down-left, 3 down-right.
 */
public class CardStack extends FrameLayout {

    private static final int VISIBLE_CARDS = 3;

    private ArrayAdapter mAdapter;
    private CardEventListener mListener;
    private int mIndex = 0;
    private int mStackMargin = 20;
    private View mTopView;
    private float mDownX;
    private float mDownY;
    private boolean mDragging;
    private final int mTouchSlop;

    /** New contents start again from the first card. */
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            reset(false);
        }
    };

    public interface CardEventListener {
        boolean swipeEnd(int direction, float distance);

        boolean swipeStart(int direction, float distance);

        boolean swipeContinue(int direction, float distanceX, float distanceY);

        void discarded(int mIndex, int direction);

        void topCardTapped();
    }

    public CardStack(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** The cards are the adapter's own views, so no content layout is inflated around them. */
    public void setContentResource(int layout) {
    }

    public void setStackMargin(int margin) {
        mStackMargin = margin;
        showCards();
    }

    public void setAdapter(ArrayAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mObserver);
        showCards();
    }

    public ArrayAdapter getAdapter() {
        return mAdapter;
    }

    public void setListener(CardEventListener listener) {
        mListener = listener;
    }

    public int getCurrIndex() {
        return mIndex;
    }

    public void reset(boolean animate) {
        mIndex = 0;
        showCards();
    }

    public void discardTop(int direction) {
        if (mAdapter == null || mIndex >= mAdapter.getCount()) {
            return;
        }
        mIndex++;
        showCards();
        if (mListener != null) {
            mListener.discarded(mIndex, direction);
        }
    }

    private void showCards() {
        removeAllViews();
        mTopView = null;
        if (mAdapter == null) {
            return;
        }
        for (int i = Math.min(mIndex + VISIBLE_CARDS, mAdapter.getCount()) - 1; i >= mIndex; i--) {
            View card = mAdapter.getView(i, null, this);
            card.setTranslationY((i - mIndex) * mStackMargin);
            addView(card);
            mTopView = card;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDownY = event.getY();
            mDragging = false;
        }
        // Taps stay with the card's own views (links); a drag is the stack's.
        return event.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(event.getX() - mDownX, event.getY() - mDownY) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        View card = mTopView;
        if (card == null) {
            return false;
        }
        float dx = event.getX() - mDownX;
        float dy = event.getY() - mDownY;
        float distance = (float) Math.hypot(dx, dy);
        int direction = (dx > 0 ? 1 : 0) + (dy > 0 ? 2 : 0);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && distance > mTouchSlop) {
                    mDragging = true;
                    if (mListener != null) {
                        mListener.swipeStart(direction, distance);
                    }
                }
                if (mDragging) {
                    card.setTranslationX(dx);
                    card.setTranslationY(dy);
                    if (mListener != null) {
                        mListener.swipeContinue(direction, Math.abs(dx), Math.abs(dy));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (!mDragging) {
                    if (mListener != null) {
                        mListener.topCardTapped();
                    }
                } else if (mListener != null && mListener.swipeEnd(direction, distance)) {
                    // A listener that reloaded the stack meanwhile has taken the card away already.
                    if (card == mTopView) {
                        discardTop(direction);
                    }
                } else {
                    card.setTranslationX(0);
                    card.setTranslationY(0);
                }
                mDragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                card.setTranslationX(0);
                card.setTranslationY(0);
                mDragging = false;
                break;
        }
        return true;
    }
}
