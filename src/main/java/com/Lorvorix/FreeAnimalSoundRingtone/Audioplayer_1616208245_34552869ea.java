/*
 * Screen subclass that changes only the toolbar title, always passing its own title string up,
 * whatever id it is given.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * The soundboard screen of {@link Audioplayer_1616208228_2a623dcf70} under this screen's own name and title.
 */
public class Audioplayer_1616208245_34552869ea extends Audioplayer_1616208228_2a623dcf70 {

    @Override
    protected void setToolbarTitle(final int titleResId) {
        super.setToolbarTitle(R.string.Audioplayer_1616208245_34552869ea_activity_title);
    }
}
