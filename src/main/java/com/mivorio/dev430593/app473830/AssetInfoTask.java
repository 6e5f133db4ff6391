package com.mivorio.dev430593.app473830;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset (opened with AssetManager.openFd, so stored uncompressed). The
 * descriptor is closed when done.
 */
public class AssetInfoTask extends MetadataTask
{
    public AssetInfoTask(TrackInfoListener listener)
    {
        super(listener);
    }

    @Override
    protected ShoutcastInfo doInBackground(Object... descriptors)
    {
        AssetFileDescriptor descriptor = (AssetFileDescriptor) descriptors[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                descriptor.close();
            } catch (IOException e) {
                // nothing more to do with them
            }
        }
    }
}
