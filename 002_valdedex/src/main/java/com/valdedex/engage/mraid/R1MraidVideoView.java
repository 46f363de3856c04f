/*
 * Wraps VideoView so that playback events reach one optional listener. Start and pause are
 * reported from the overridden methods, while end, error and tap come from listeners registered in
 * the constructor. Close is reported only when closeVideo is called. Every report is skipped while
 * no listener is set.
 */
package com.valdedex.engage.mraid;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.VideoView;

public class R1MraidVideoView extends VideoView {

    public interface R1MraidVideoViewListener {
        public void onVideoPlaybackStart();

        public void onVideoPlaybackEnd();

        public void onVideoPlaybackPaused();

        public void onVideoClicked();

        public void onVideoClosed();

        public void onVideoPlaybackError();
    }

    private R1MraidVideoViewListener mVideoViewListener;

    public R1MraidVideoView(Context context) {
        super(context);
        this.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mVideoViewListener != null) {
                    mVideoViewListener.onVideoPlaybackError();
                }
                // Returning true marks the error as handled, so VideoView shows no error dialog
                // and does not call the completion listener, and onVideoPlaybackEnd is not fired
                // for a failed video.
                return true;
            }
        });
        this.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mVideoViewListener != null) {
                    mVideoViewListener.onVideoClicked();
                }
            }
        });

        this.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mVideoViewListener != null) {
                    mVideoViewListener.onVideoPlaybackEnd();
                }
            }
        });
    }

    public void setVideoListener(R1MraidVideoViewListener videoListener) {
        // A later call replaces the listener, and passing null silences all callbacks.
        this.mVideoViewListener = videoListener;
    }

    @Override
    public void pause() {
        super.pause();
        if (mVideoViewListener != null) {
            mVideoViewListener.onVideoPlaybackPaused();
        }
    }

    @Override
    public void start() {
        super.start();
        if (mVideoViewListener != null) {
            mVideoViewListener.onVideoPlaybackStart();
        }
    }

    @Override
    public void stopPlayback() {
        super.stopPlayback();
    }

    /**
     * Only notifies the listener and does not stop or pause playback.
     */
    public void closeVideo() {
        if (mVideoViewListener != null) {
            mVideoViewListener.onVideoClosed();
        }
    }
}
