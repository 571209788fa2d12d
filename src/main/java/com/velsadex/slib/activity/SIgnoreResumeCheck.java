/*
 * Marker for activities that skip SActivityBase's check on return from the background (the
 * password screen).
 */
package com.velsadex.slib.activity;

public interface SIgnoreResumeCheck {
}
