package com.ralronia.anashed2;

import android.widget.Toast;

final class Audioplayer_1606589016_d9f19ab2fb_TrackInfoErrorTask
    implements Runnable
{

	final AudioPlayerActivity this$0;

    Audioplayer_1606589016_d9f19ab2fb_TrackInfoErrorTask(AudioPlayerActivity audioplayer_1606589016_d9f19ab2fb)
    {
    	this$0 = audioplayer_1606589016_d9f19ab2fb;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Dialog 3 is closed before the toast. The duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
