package co.evmetec.hoponui;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.MediaPlayer;

import androidx.annotation.RawRes;

import java.io.IOException;

public class HOAudio {
    /**
     * Plays a raw resource once on the notification stream: it starts as soon as it is prepared and
     * the player is released when it completes or fails. A missing resource (e.g. id 0 from
     * getIdentifier) or one the player refuses is reported as an IOException, like an unreadable
     * one.
     */
    public static MediaPlayer playAudioRawRes(Resources resources, @RawRes int audioResource) throws IOException {
        AssetFileDescriptor afd;
        try {
            afd = resources.openRawResourceFd(audioResource);
        } catch (Resources.NotFoundException e) {
            throw new IOException("no raw resource " + audioResource, e);
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } catch (IOException e) {
            player.release();
            throw e;
        } catch (RuntimeException e) {
            // A source the player refuses is reported like an unreadable one.
            player.release();
            throw new IOException("cannot play raw resource " + audioResource, e);
        } finally {
            afd.close();
        }
        player.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mp.start();
            }
        });
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                mp.release();
                return true;
            }
        });
        player.prepareAsync();
        return player;
    }
}
