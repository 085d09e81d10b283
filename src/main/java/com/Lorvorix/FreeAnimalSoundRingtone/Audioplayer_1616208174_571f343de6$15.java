package com.Lorvorix.FreeAnimalSoundRingtone;

/**
 * Download listener bound to one audio item. It hands results to the activity.
 */
final class Audioplayer_1616208174_571f343de6$15 implements MediaLoader.DownloadListener
{
	final AudioItem item;
	// synthetic field
	final Audioplayer_1616208174_571f343de6 this$0;
	
	Audioplayer_1616208174_571f343de6$15(Audioplayer_1616208174_571f343de6 activity, AudioItem audioitem)
	{
		super();
		this.this$0 = activity;
		item = audioitem;
	}
	
	@Override
	public final void onResult(DownloadResult result)
	{
		Audioplayer_1616208174_571f343de6.handleDownloadResult(this$0, item, result);
	}
	
	@Override
	public final void onError(String message, int errorCode)
	{
		// Only error codes -3 and -1 store the message for the activity. All other codes are
		// dropped.
		if (errorCode == -3 || errorCode == -1)
			this$0.downloadErrorMessage = message;
	}
}
