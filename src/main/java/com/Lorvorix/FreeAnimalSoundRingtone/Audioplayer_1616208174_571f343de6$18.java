package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and tells the user through a long toast that track info could not
 * be fetched.
 */
final class Audioplayer_1616208174_571f343de6$18 implements Runnable
{
	// synthetic field
	final Audioplayer_1616208174_571f343de6 this$0;
	
	Audioplayer_1616208174_571f343de6$18(Audioplayer_1616208174_571f343de6 activity)
	{
		super();
		this.this$0 = activity;
	}
	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
