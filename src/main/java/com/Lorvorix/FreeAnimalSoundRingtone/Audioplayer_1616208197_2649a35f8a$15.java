package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208197_2649a35f8a$15
	implements com.Lorvorix.FreeAnimalSoundRingtone.MediaLoader.DownloadListener
{

	final Audioplayer_1616208197_2649a35f8a owner;
	final AudioItem item;

	Audioplayer_1616208197_2649a35f8a$15( Audioplayer_1616208197_2649a35f8a audioplayer_1616208197_2649a35f8a,
			AudioItem audioitem )
	{
		owner = audioplayer_1616208197_2649a35f8a;
		item = audioitem;
	}

	@Override
	public final void onResult( DownloadResult downloadresult )
	{
		owner.showTrackInfo( item, downloadresult );
	}

	@Override
	public final void onError( String s,
			int error )
	{
		// Only error codes -1 and -3 keep the text in lastHtml. Other codes are ignored.
		switch( error )
		{
		case -1:
			owner.lastHtml = s;
			break;

		case -3:
			owner.lastHtml = s;
			break;
		}
	}

}
