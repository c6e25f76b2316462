/*
 * Process-wide holder that creates guide sequences bound to the most recently supplied context and
 * tracks which of them are on screen. Sequences report themselves through onShow and onHide, so
 * isShowing and cancelAll see only those whose overlay is up.
 */
package com.gallenia.libs.guide;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the guide sequences of the pages and keeps those that are showing, so that a back key or
 * a page change can close them.
 */
public class GuideShowingFactory {
    private static GuideShowingFactory instance = null;
    private Context mContext = null;
    private final List<GuideShowingSequence> mShowing = new ArrayList<GuideShowingSequence>();

    private GuideShowingFactory() {
    }

    /**
     * The context given last is the one the next sequence shows in; it should be the activity.
     */
    public static GuideShowingFactory getInstance(Context context) {
        if (instance == null) {
            instance = new GuideShowingFactory();
        }
        if (context != null) {
            // A null context leaves the previous one in place, so callers without a context reuse
            // the last one given.
            instance.mContext = context;
        }
        return instance;
    }

    public GuideShowingSequence createSequence() {
        return new GuideShowingSequence(mContext, this);
    }

    public boolean isShowing() {
        return !mShowing.isEmpty();
    }

    /**
     * Closes every showing sequence; their finished listeners are not called.
     */
    public void cancelAll() {
        // The list is copied and cleared first because each cancel calls back into onHide, which
        // removes from mShowing while it would otherwise be iterated.
        List<GuideShowingSequence> showing = new ArrayList<GuideShowingSequence>(mShowing);
        mShowing.clear();
        for (int i = 0; i < showing.size(); i++) {
            showing.get(i).cancel();
        }
    }

    void onShow(GuideShowingSequence sequence) {
        // Keeps a sequence from being listed twice.
        if (!mShowing.contains(sequence)) {
            mShowing.add(sequence);
        }
    }

    void onHide(GuideShowingSequence sequence) {
        mShowing.remove(sequence);
    }
}
