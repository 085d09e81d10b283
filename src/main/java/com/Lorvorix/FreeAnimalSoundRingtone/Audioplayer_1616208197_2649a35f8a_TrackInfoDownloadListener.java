/*
 * Download listener tied to one screen and one item: a result goes, with that item, to the owner's
 * showTrackInfo. Error text is stored in the owner's lastHtml for the codes that keep it.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

final class Audioplayer_1616208197_2649a35f8a_TrackInfoDownloadListener
	implements com.Lorvorix.FreeAnimalSoundRingtone.MediaLoader.DownloadListener
{

	final Audioplayer_1616208197_2649a35f8a owner;
	final AudioItem item;

	/**
	 * Both references are final, so every callback refers to this item.
	 */
	Audioplayer_1616208197_2649a35f8a_TrackInfoDownloadListener( Audioplayer_1616208197_2649a35f8a activity,
			AudioItem audioitem )
	{
		owner = activity;
		item = audioitem;
	}

	@Override
	public final void onResult( DownloadResult downloadresult )
	{
		owner.showTrackInfo( item, downloadresult );
	}

	@Override
	public final void onError( String html,
			int code )
	{
		// Only error codes -1 and -3 keep the text in lastHtml. Other codes are ignored.
		switch( code )
		{
		case -1:
			owner.lastHtml = html;
			break;

		case -3:
			owner.lastHtml = html;
			break;
		}
	}

}
