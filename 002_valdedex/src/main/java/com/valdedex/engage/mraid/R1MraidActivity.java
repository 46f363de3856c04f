/*
 * Shows a full-screen MRAID ad in an activity: when the inherited resultCode equals
 * ConnectionResult.SUCCESS, onCreate builds an R1MraidController from the inherited placement and
 * URL fields, wraps its ad container in a closable layout and makes that the content view. Ad
 * failure, click and close are sent on as internal broadcasts. The lifecycle methods reapply
 * full-screen mode and pass pause, resume and destroy on to the controller and its web view.
 */
package com.valdedex.engage.mraid;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valdedex.engage.publisher.R1BaseActivity;
import com.valdedex.engage.publisher.R1InternalEventBroadcastReceiver;

/**
 * The Class R1MraidActivity.
 */
public class R1MraidActivity extends R1BaseActivity
{

    /**
     * Typed alias of the inherited controller. It stays null when the Play services check fails,
     * so each lifecycle method checks it before use.
     */
    private R1MraidController mraidController;
    /**
     * This is called when this activity is created
     *
     * @param savedInstanceState
     *            the saved instance state
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Any result other than SUCCESS skips building the ad and shows the Play services error
        // dialog instead.
        if (resultCode == ConnectionResult.SUCCESS)
        {
            // Below API 16 the window flag hides the status bar; from Jelly Bean on, the decor
            // view's system UI flag does the same job.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else{
                View decorView = getWindow().getDecorView();
                int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
                decorView.setSystemUiVisibility(uiOptions);

            }
            // The controller is kept in the inherited field and in the typed alias. Web view
            // clients are attached before the URL loads so that the first load already passes
            // through them.
            controller = new R1MraidController(this, placementType, placementId);
            mraidController = (R1MraidController) controller;
            mraidController.attachWebViewClients();
            mraidController.loadUrl(url);
            mraidController.setAdClickUrl(clickUrl);
            // The closable layout and the ad container inside it both fill the parent, so the ad
            // covers the whole screen.
            R1MraidCloseButton closeButtonLayout = mraidController.getClosableLayout();
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            closeButtonLayout.setLayoutParams(params);
            closeButtonLayout.addView(mraidController.getAdContainer(), params);
            // Only failure, click and close lead to an action; the other events are left empty.
            mraidController.setAdListener(new R1MraidController.MraidListener() {

                @Override
                public void onAdLoaded(View mraidView) {
                }

                @Override
                public void onAdFailedToLoad() {
                    R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_FAIL,
                            R1MraidActivity.this.getApplicationContext());
                }

                @Override
                public void onAdOpen() {

                }

                @Override
                public void onAdClick() {
                    R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_CLICK,
                            R1MraidActivity.this.getApplicationContext());
                }

                @Override
                public void onAdCollapsed() {

                }

                @Override
                public void onAdExpand() {
                }

                @Override
                public void onAdResize(ViewGroup mraidView) {
                }

                @Override
                public void onAdClose() {
                    // Closing from the ad broadcasts ACTION_AD_CLOSE and then ends the activity.
                    R1InternalEventBroadcastReceiver.sendBroadcast(
                            R1InternalEventBroadcastReceiver.ACTION_AD_CLOSE,
                            R1MraidActivity.this.getApplicationContext());
                    finish();
                }
            });
            setContentView(closeButtonLayout);
        }
        else
        {
            // The request code 10 passed here is what identifies this dialog's result when it
            // comes back to the activity.
            GooglePlayServicesUtil.getErrorDialog(resultCode, this, 10).show();

        }
    }
    @Override
    public void onBackPressed(){
        super.onBackPressed();
        // A back press does not go through onAdClose, so the close broadcast is sent here as well.
        R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_CLOSE,
                getApplicationContext());
    }
    @Override
    public void onStop(){
        super.onStop();
    }
    @Override
    public void onDestroy()
    {
        // Unload the web content before the activity goes away
        if (mraidController != null && mraidController.getWebView() != null){
            mraidController.getWebView().setContentUrl("about:blank");
        }

        // The controller is destroyed after the blank page has been set and the base class has run
        // its teardown.
        super.onDestroy();
        if (mraidController != null){
            mraidController.destroy();
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Full-screen mode is applied again here and in onResume, because the system can clear the
        // system UI flag while the activity is away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else{
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

        }
        // The null checks cover the case where onCreate never built a controller.
        if (mraidController != null && mraidController.getWebView() != null) {
            mraidController.getWebView().onPause();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        else
        {
            View decorView = getWindow().getDecorView();
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
        if (mraidController != null && mraidController.getWebView() != null) {
            mraidController.getWebView().onResume();
        }
    }
}
