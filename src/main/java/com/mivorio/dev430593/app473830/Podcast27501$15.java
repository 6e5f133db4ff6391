/*
 * Passes download outcomes for one audio item to the player: on success it shows track info, and
 * on certain error codes it records the error message.
 */
package com.mivorio.dev430593.app473830;

// Referenced classes of package com.mivorio.dev430593.app473830:
//            Podcast27501, AudioItem, Downloader, DownloadResult
final class Podcast27501$15 implements Downloader.DownloadListener {
    final Podcast27501 this$0;
    final AudioItem val$item;

    @Override
    final public void onDownloadComplete(DownloadResult downloadresult) {
        this$0.showTrackInfo(val$item, downloadresult);
    }

    @Override
    final public void onDownloadError(String s, int i) {
        // Any other error code is ignored, so lastMetadataText keeps its previous value.
        if (i == -3 || i == -1) {
            this$0.lastMetadataText = s;
        }
    }

    Podcast27501$15(Podcast27501 audioplayer, AudioItem audioitem) {
        this$0 = audioplayer;
        val$item = audioitem;
    }
}
