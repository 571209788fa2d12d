/*
 * Told when a view effect (a tip's show, a side panel's slide) has played to its end.
 */
package com.velsadex.slib.widget;

public interface SOnEffectPlaying {
    void finished();
}
