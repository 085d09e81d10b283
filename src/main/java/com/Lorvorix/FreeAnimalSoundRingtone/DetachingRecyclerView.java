/*
 * Extends RecyclerView only to clear its adapter when it leaves the window. The three constructors
 * forward unchanged to the matching RecyclerView constructors, used from code or from XML
 * inflation.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

// A RecyclerView that drops its adapter when it is detached from the window.

public class DetachingRecyclerView extends RecyclerView {

	@SuppressWarnings("UnusedDeclaration")
	public DetachingRecyclerView(Context context) {
		super(context);
	}

	@SuppressWarnings("UnusedDeclaration")
	public DetachingRecyclerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressWarnings("UnusedDeclaration")
	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Passing true also makes RecyclerView remove and recycle the current child views, not
		// just unset the adapter.
		swapAdapter(null, true);
	}

}
