/*
 * Plays a full-screen video ad from the URL in the launching intent's "play_video" extra, inside a
 * close-button layout. The activity listens to its own video view. When playback ends it reports a
 * click to the server and finishes once that report calls back, while click, close and error
 * events go out as internal broadcasts. When the "call_check" extra is true, it enters ad content
 * on create and returns from it on destroy. Playback position is saved on pause and restored on
 * resume.
 */
package com.valdedex.engage.mraid;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.valdedex.engage.publisher.R1EngageAd;
import com.valdedex.engage.publisher.R1EngageAdClickListener;
import com.valdedex.engage.publisher.R1InternalEventBroadcastReceiver;
import com.valdedex.engage.publisher.R1TransactionManager;
import com.valdedex.engage.utils.R1EngageLogger;

public class R1MraidVideoActivity extends Activity implements R1MraidVideoView.R1MraidVideoViewListener {

    private R1MraidVideoView mraidVideoView;

    private R1MraidCloseButton videoLayout;
    private String mPlacementId;
    private String mAdClickUrl;
    public static final String TAG = R1MraidVideoActivity.class.getSimpleName();
    private boolean isNonModal;
    private int mPosition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The action bar is hidden only on API levels after HONEYCOMB.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().hide();
        }
        mraidVideoView = new R1MraidVideoView(this);
        mraidVideoView.setVideoListener(this);
        // The intent must carry extras, because a null getExtras() would throw here; a missing
        // string key gives null and a missing boolean gives false.
        mPlacementId = getIntent().getExtras().getString("placementId");
        mAdClickUrl = getIntent().getExtras().getString("adClickUrl");
        isNonModal = getIntent().getExtras().getBoolean("call_check");
        if (isNonModal) {
            // Paired with returnFromAdContent in onDestroy, which runs under the same flag.
            R1TransactionManager.getInstance().enterToAdContent(this);
        }
        R1EngageLogger.info("TEST","TEST Entered value"+ R1TransactionManager.getInstance().getEnteredValued());
        videoLayout = new R1MraidCloseButton(this);
        FrameLayout.LayoutParams videoParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoParams.gravity = Gravity.CENTER;
        videoLayout.setLayoutParams(videoParams);
        videoLayout.setCloseButtonVisibility(false);
        // Closing first lets the video view fire onVideoClosed, which broadcasts ACTION_AD_CLOSE,
        // and then the activity finishes.
        videoLayout.setOnCloseListener(new R1MraidCloseButton.OnCloseListener() {
            @Override
            public void onClose() {
                mraidVideoView.closeVideo();
                finish();
            }
        });
        videoLayout.setForegroundGravity(Gravity.CENTER);
        videoLayout.setVisibility(View.VISIBLE);
        String url = getIntent().getExtras().getString("play_video");
        mraidVideoView.setVideoPath(url);
        mraidVideoView.start();
        // The layout and the video view share the same match-parent, centered params object.
        mraidVideoView.setLayoutParams(videoParams);
        videoLayout.addView(mraidVideoView);
        videoLayout.setBackgroundColor(getResources().getColor(android.R.color.black));
        this.setContentView(videoLayout);


    }

    @Override
    public void onPause() {
        super.onPause();
        if (mraidVideoView != null) {
            mraidVideoView.pause();
            // Saved after pausing so onResume can seek back; before any pause mPosition is 0, so
            // the first resume seeks to the start.
            mPosition = mraidVideoView.getCurrentPosition();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mraidVideoView != null) {
            mraidVideoView.seekTo(mPosition);
            // start() also fires onVideoPlaybackStart, so each resume logs a start.
            mraidVideoView.start();
        }
    }

    @Override
    public void onDestroy() {
        if (isNonModal) {
            // Runs before super.onDestroy and is given the application context.
            R1TransactionManager.getInstance().returnFromAdContent(getApplicationContext());
        }
        super.onDestroy();
        if (mraidVideoView != null) {
            mraidVideoView.stopPlayback();
        }
        mraidVideoView = null;
        videoLayout = null;
    }

    @Override
    public void onVideoPlaybackStart() {
        R1EngageLogger.info(TAG,"Video Playback start");
    }

    @Override
    public void onVideoPlaybackEnd() {
        // The activity stays open until the click report calls back; only then is
        // ACTION_AD_COMPLETED broadcast and the activity finished, so without that callback it
        // does not finish here.
        R1EngageAd.notifyServerAbtClick(mPlacementId, null, mAdClickUrl, this, new R1EngageAdClickListener() {
            @Override
            public void onAdClickListener(String adClickUrl) {
                R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_COMPLETED, getApplicationContext());
                R1EngageLogger.info(TAG,"Video Playback End");
                R1MraidVideoActivity.this.finish();
            }
        });

    }

    @Override
    public void onVideoPlaybackPaused() {
        R1EngageLogger.info(TAG,"Video Playback Paused");
    }

    @Override
    public void onVideoClicked() {
        R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_CLICK, getApplicationContext());
        R1EngageLogger.info(TAG,"Video Playback Clicked");
    }

    @Override
    public void onVideoClosed() {
        R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_CLOSE, getApplicationContext());
        R1EngageLogger.info(TAG,"Video Playback Closed");
    }

    @Override
    public void onVideoPlaybackError() {
        // Errors broadcast ACTION_AD_FAIL but leave the activity open.
        R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_FAIL, getApplicationContext());
        R1EngageLogger.info(TAG,"Video Playback Error");
    }
}
