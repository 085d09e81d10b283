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
			AudioplayerActivity.access$3800(this$0);
			this$0.audioTitle = item.title;
			// Without track info, artist, album and genre are cleared rather than kept from the
			// previous track.
			if (trackinfo != null)
			{
				this$0.artist = trackinfo.artist;
				this$0.album = trackinfo.album;
				this$0.genre = trackinfo.genre;
			} else
			{
				this$0.artist = "";
				this$0.album = "";
				this$0.genre = "";
			}
			this$0.url = "";
			this$0.duration = item.duration;
			AudioplayerActivity.access$3600(this$0);
			// trackLoaded is set before access$4000 runs. Dialog 2 is shown last, after dialog 3
			// has been removed.
			this$0.trackLoaded = true;
			AudioplayerActivity.access$4000(this$0);
			this$0.showDialog(2);
		}

		AudioplayerActivity$16(AudioplayerActivity activity, AudioItem audioitem)
		{
			this$0 = activity;
			item = audioitem;
		}
	}
