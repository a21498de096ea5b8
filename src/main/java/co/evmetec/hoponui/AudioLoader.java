/*
 * Creates a MediaPlayer for a raw resource on the notification stream and starts preparing it
 * asynchronously. It returns before preparation finishes, and the prepared listener does nothing,
 * so waiting for readiness before playback is up to the caller.
 */
package co.evmetec.hoponui;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.annotation.RawRes;

import java.io.IOException;

public class AudioLoader {
    public static MediaPlayer loadAudio(Resources resources, @RawRes int audioResource) throws IOException, Resources.NotFoundException {
        MediaPlayer player = new MediaPlayer();
        player.reset();
        // Throws Resources.NotFoundException for a missing resource before any data source is set.
        AssetFileDescriptor afd = resources.openRawResourceFd(audioResource);
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            // The descriptor is closed in finally even when setDataSource throws; the player has
            // already taken the source by then.
            afd.close();
        }
        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                return;
            }
        });
        player.prepareAsync();
        return player;
    }
}
