package com.obnonor.client;

import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.SyntaxShortcutParserListener;

final class SyntaxShortcutHelper extends SyntaxShortcutParserListener {

    SyntaxShortcutHelper() {
    }

    /**
     * Each preApply pushes a state that postApply pops; calls must stay paired.
     */
    protected void preApply() {
        ThreadBasedSynchronizer.pushSynchronizationState(false);
    }

    protected void postApply() {
        ThreadBasedSynchronizer.popSynchronizationState(false);
    }
}
