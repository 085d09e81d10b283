package com.Lorvorix.FreeAnimalSoundRingtone;

	final class AudioplayerActivity$16
		implements TrackInfoCallback
	{
		final AudioplayerActivity this$0;
		final AudioItem item;

		@Override
		public final void onTrackInfo(TrackInfo trackinfo)
		{
			this$0.removeDialog(3);
			this$0.trackInfoTask = null;
			this$0.pendingTrackInfoItem = null;
			this$0.trackInfoTitle = item.title;
			// Without track info, artist, album and year are cleared rather than kept from the
			// previous track.
			if (trackinfo != null)
			{
				this$0.trackInfoArtist = trackinfo.artist;
				this$0.trackInfoAlbum = trackinfo.album;
				this$0.trackInfoYear = trackinfo.year;
			} else
			{
				this$0.trackInfoArtist = "";
				this$0.trackInfoAlbum = "";
				this$0.trackInfoYear = "";
			}
			this$0.trackInfoShoutcast = "";
			this$0.trackInfoDescription = item.description;
			this$0.trackInfoScrollY = 0;
			// Dialog 2 is shown last, after dialog 3 has been removed.
			this$0.showingTrackInfo = true;
			this$0.showDialog(2);
		}

		AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
		{
			this$0 = activity;
			item = audioitem;
		}
	}
