/*
 * A soundboard activity whose only change is the toolbar title: whatever title id it is asked to
 * show, it passes its own activity_title string to the superclass instead.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * The soundboard screen of {@link Audioplayer_1616208184_e1658dd910} under this screen's own name and title.
 */
public class Audioplayer_1616208174_571f343de6 extends Audioplayer_1616208184_e1658dd910 {

    @Override
    protected void setToolbarTitle(final int titleResId) {
        super.setToolbarTitle(R.string.Audioplayer_1616208174_571f343de6_activity_title);
    }
}
