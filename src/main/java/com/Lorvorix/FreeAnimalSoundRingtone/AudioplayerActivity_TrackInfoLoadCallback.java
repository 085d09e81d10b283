/*
 * Receives the track-info result for one AudioItem and copies it into the activity's trackInfo
 * fields, then swaps dialog 3 for dialog 2. Title and description always come from the item
 * captured at construction, while artist, album and year come from the TrackInfo when one is
 * given.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

	final class AudioplayerActivity_TrackInfoLoadCallback
		implements TrackInfoCallback
	{
		final AudioplayerActivity activity;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			activity.removeDialog(3);
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.trackInfoTitle = item.title;
			// Without track info, artist, album and year are cleared rather than kept from the
			// previous track.
			if (trackinfo != null)
			{
				activity.trackInfoArtist = trackinfo.artist;
				activity.trackInfoAlbum = trackinfo.album;
				activity.trackInfoYear = trackinfo.year;
			} else
			{
				activity.trackInfoArtist = "";
				activity.trackInfoAlbum = "";
				activity.trackInfoYear = "";
			}
			// trackInfoShoutcast is emptied on every result, because TrackInfo supplies no value
			// for it here.
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// The scroll position is reset so dialog 2 opens at the start for each new item.
			activity.trackInfoScrollY = 0;
			// Dialog 2 is shown last, after dialog 3 has been removed.
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}

		AudioplayerActivity_TrackInfoLoadCallback(AudioplayerActivity activity, AudioItem audioitem)
		{
			this.activity = activity;
			item = audioitem;
		}
	}
