package com.Lorvorix.FreeAnimalSoundRingtone;

import android.widget.Toast;

final class Audioplayer_1616208197_2649a35f8a$18
	implements Runnable
{

	final Audioplayer_1616208197_2649a35f8a owner;

	Audioplayer_1616208197_2649a35f8a$18( Audioplayer_1616208197_2649a35f8a audioplayer_1616208197_2649a35f8a )
	{
		owner = audioplayer_1616208197_2649a35f8a;
	}

	@Override
	public final void run()
	{
		owner.removeDialog( 3 );
		// Duration 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the failure is shown.
		Toast.makeText( owner, R.string.unable_to_get_track_info, 1 ).show();
	}

}
