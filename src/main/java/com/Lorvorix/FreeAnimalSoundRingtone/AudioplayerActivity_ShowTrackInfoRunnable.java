/*
 * Shows the track-info dialog for an item using only its title and description, with the other tag
 * texts left empty.
 */
package com.Lorvorix.FreeAnimalSoundRingtone;

	final class AudioplayerActivity_ShowTrackInfoRunnable
		implements Runnable
	{
		final AudioplayerActivity activity;
		final AudioItem item;

		/**
		 * This sets the same fields as onTrackInfo with no track info.
		 */
		@Override
		public final void run()
		{
			activity.removeDialog(3);
			// Drops the task and pending item references before the dialog is shown.
			activity.trackInfoTask = null;
			activity.pendingTrackInfoItem = null;
			activity.trackInfoTitle = item.title;
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
			activity.trackInfoShoutcast = "";
			activity.trackInfoDescription = item.description;
			// The dialog opens scrolled to the top.
			activity.trackInfoScrollY = 0;
			activity.showingTrackInfo = true;
			activity.showDialog(2);
		}

		AudioplayerActivity_ShowTrackInfoRunnable(AudioplayerActivity activity, AudioItem audioitem)
		{
			this.activity = activity;
			item = audioitem;
		}
	}
