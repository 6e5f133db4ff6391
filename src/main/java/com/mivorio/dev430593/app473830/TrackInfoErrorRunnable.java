/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.mivorio.dev430593.app473830;

import android.widget.Toast;

class TrackInfoErrorRunnable implements Runnable
{
	final Podcast12320 owner;
	
	TrackInfoErrorRunnable(Podcast12320 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
