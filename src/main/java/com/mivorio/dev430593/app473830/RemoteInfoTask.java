package com.mivorio.dev430593.app473830;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL.
 */
public class RemoteInfoTask extends MetadataTask
{
    public RemoteInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... uris)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource((String) uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                // nothing more to do with it
            }
        }
    }
}
