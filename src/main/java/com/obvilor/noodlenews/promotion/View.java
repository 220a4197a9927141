/*
 * Records how one showing of a creative ends. finish raises the creative's viewCount by one and
 * logs the action, while abort only logs, so aborted showings are never counted.
 */
package com.obvilor.noodlenews.promotion;

import timber.log.Timber;

/**
 * One showing of a creative. It ends once, as finish or abort.
 */
public class View {

    public enum Action {
        POSITIVE,
        NEGATIVE
    }

    private final Creative mCreative;

    View(Creative creative) {
        mCreative = creative;
    }

    public void finish(Action action) {
        mCreative.viewCount++;
        Timber.i("Creative %d viewed: %s", mCreative.id, action);
    }

    public void abort() {
        Timber.i("Creative %d view dropped", mCreative.id);
    }
}
