package com.obnonor.client;

import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.ve;

final class SyntaxShortcutHelper extends ve {

    SyntaxShortcutHelper() {
    }

    /**
     * Each enter pushes a state that exit pops; calls must stay paired.
     */
    protected void enter() {
        ThreadBasedSynchronizer.pushSynchronizationState(false);
    }

    protected void exit() {
        ThreadBasedSynchronizer.popSynchronizationState(false);
    }
}
