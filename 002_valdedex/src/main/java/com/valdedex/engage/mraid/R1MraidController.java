package com.valdedex.engage.mraid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import com.valdedex.engage.mraid.R1MraidCloseButton.ClosePosition;
import com.valdedex.engage.publisher.R1EngageAd;
import com.valdedex.engage.publisher.R1EngageAdClickListener;
import com.valdedex.engage.publisher.R1InternalEventBroadcastReceiver;
import com.valdedex.engage.publisher.R1NativeController;
import com.valdedex.engage.utils.R1Utils;

import java.net.URI;

/**
 * Shows a rich-media (MRAID) ad in a {@link R1MraidWebView} and carries out the commands
 * its page sends through {@link R1MraidWebView.MraidBridge}.
 */
public class R1MraidController extends R1NativeController implements R1MraidWebView.MraidBridge {

    private final R1MraidPlacementType mraidPlacementType;
    private final R1MraidWebView mraidWebView;
    private final R1MraidCloseButton closableLayout;
    private R1MraidWebView twoPartWebView;
    private R1MraidViewState viewState = R1MraidViewState.LOADING;
    private MraidListener mraidListener;
    private String adClickUrl;
    private boolean allowOrientationChange = true;
    private R1MraidOrientation forceOrientation = R1MraidOrientation.NONE;
    private int originalOrientation;
    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            mraidWebView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            notifyScreenDimensions();
        }
    };

    public interface MraidListener extends NativeAdListener {
        void onAdExpand();
        void onAdCollapsed();
        void onAdResize(ViewGroup mraidView);
    }

    public R1MraidController(Activity activity, int placementType, String placementId) {
        super(activity, placementType, placementId);
        mraidPlacementType = placementType == 0 ? R1MraidPlacementType.INLINE : R1MraidPlacementType.INTERSTITIAL;
        mraidWebView = new R1MraidWebView(activity);
        closableLayout = new R1MraidCloseButton(activity);
        closableLayout.setOnCloseListener(new R1MraidCloseButton.OnCloseListener() {
            @Override
            public void onClose() {
                R1MraidController.this.onClose();
            }
        });
    }

    @Override
    public void attachWebViewClients() {
        mraidWebView.loadMraidWebViewJS();
        mraidWebView.setMraidBridgeListener(this);
    }

    @Override
    public void loadUrl(String url) {
        mDefaultLayout.addView(mraidWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mraidWebView.setContentUrl(url);
    }

    public void setAdListener(MraidListener listener) {
        mraidListener = listener;
    }

    public void setAdClickUrl(String clickUrl) {
        adClickUrl = clickUrl;
    }

    public R1MraidCloseButton getClosableLayout() {
        return closableLayout;
    }

    @Override
    public R1MraidWebView getWebView() {
        return mraidWebView;
    }

    @Override
    public void destroy() {
        mraidWebView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        super.destroy();
        if (closableLayout.getParent() != null) {
            ((ViewGroup) closableLayout.getParent()).removeView(closableLayout);
        }
        mraidWebView.destroy();
    }

    @Override
    public void onPageLoaded() {
        if (viewState == R1MraidViewState.LOADING) {
            mraidWebView.notifyPlacementType(mraidPlacementType);
            mraidWebView.notifySupports(R1MraidDeviceNativeController.isSMSAvailable(mContext),
                    R1MraidDeviceNativeController.isTelephoneAvailable(mContext),
                    R1MraidDeviceNativeController.isCalendarAvailable(mContext),
                    R1MraidDeviceNativeController.isStorePictureSupported(mContext),
                    R1MraidDeviceNativeController.isInlineVideoAvailable(mContext, mraidWebView));
            notifyScreenDimensions();
            setViewState(R1MraidViewState.DEFAULT);
            mraidWebView.notifyIsViewable(mraidWebView.getWebViewVisibility());
            mraidWebView.notifyReady();
            if (mraidListener != null) {
                mraidListener.onAdLoaded(mraidWebView);
            }
        } else if (twoPartWebView != null) {
            twoPartWebView.notifyPlacementType(mraidPlacementType);
            twoPartWebView.notifyViewState(R1MraidViewState.EXPANDED);
            twoPartWebView.notifyReady();
        }
    }

    @Override
    public void onResize(int width, int height, int offsetX, int offsetY, ClosePosition closePosition,
            boolean allowOffscreenDisplay) throws R1MraidException {
        if (mraidPlacementType == R1MraidPlacementType.INTERSTITIAL || viewState == R1MraidViewState.EXPANDED) {
            throw new R1MraidException("Not allowed to resize from " + R1MraidViewState.getMraidViewState(viewState) + " " + mraidPlacementType.getPlacementType() + " ad");
        }
        Rect root = getScreenRect(getContentView());
        Rect resized = getScreenRect(mDefaultLayout);
        resized.offset(R1Utils.asIntPixels(offsetX, mContext), R1Utils.asIntPixels(offsetY, mContext));
        resized.right = resized.left + R1Utils.asIntPixels(width, mContext);
        resized.bottom = resized.top + R1Utils.asIntPixels(height, mContext);
        if (!allowOffscreenDisplay) {
            resized.offsetTo(Math.max(root.left, Math.min(resized.left, root.right - resized.width())),
                    Math.max(root.top, Math.min(resized.top, root.bottom - resized.height())));
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(resized.width(), resized.height());
        params.leftMargin = resized.left - root.left;
        params.topMargin = resized.top - root.top;
        showInClosableLayout(mraidWebView, params);
        closableLayout.setClosePosition(closePosition);
        closableLayout.setCloseButtonVisibility(false);
        setViewState(R1MraidViewState.RESIZED);
        notifyScreenDimensionsAfterLayout();
        if (mraidListener != null) {
            mraidListener.onAdResize(closableLayout);
        }
    }

    @Override
    public void onExpand(URI uri, boolean shouldUseCustomClose) throws R1MraidException {
        if (mraidPlacementType == R1MraidPlacementType.INTERSTITIAL || viewState == R1MraidViewState.EXPANDED) {
            throw new R1MraidException("Not allowed to expand from " + R1MraidViewState.getMraidViewState(viewState) + " " + mraidPlacementType.getPlacementType() + " ad");
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        if (uri == null) {
            showInClosableLayout(mraidWebView, params);
        } else {
            twoPartWebView = new R1MraidWebView(mContext);
            twoPartWebView.loadMraidWebViewJS();
            twoPartWebView.setMraidBridgeListener(this);
            twoPartWebView.setContentUrl(uri.toString());
            showInClosableLayout(twoPartWebView, params);
        }
        closableLayout.setClosePosition(ClosePosition.TOP_RIGHT);
        onUseCustomClose(shouldUseCustomClose);
        originalOrientation = mContext.getRequestedOrientation();
        setViewState(R1MraidViewState.EXPANDED);
        notifyScreenDimensionsAfterLayout();
        applyOrientation();
        if (mraidListener != null) {
            mraidListener.onAdExpand();
        }
    }

    @Override
    public void onClose() {
        if (viewState == R1MraidViewState.EXPANDED || viewState == R1MraidViewState.RESIZED) {
            if (twoPartWebView != null) {
                closableLayout.removeView(twoPartWebView);
                twoPartWebView.destroy();
                twoPartWebView = null;
            } else {
                closableLayout.removeView(mraidWebView);
                mDefaultLayout.addView(mraidWebView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }
            getContentView().removeView(closableLayout);
            if (viewState == R1MraidViewState.EXPANDED) {
                mContext.setRequestedOrientation(originalOrientation);
            }
            setViewState(R1MraidViewState.DEFAULT);
            notifyScreenDimensionsAfterLayout();
            if (mraidListener != null) {
                mraidListener.onAdCollapsed();
            }
        } else if (mraidPlacementType == R1MraidPlacementType.INTERSTITIAL || viewState == R1MraidViewState.DEFAULT) {
            mDefaultLayout.setVisibility(View.GONE);
            setViewState(R1MraidViewState.HIDDEN);
            if (mraidListener != null) {
                mraidListener.onAdClose();
            }
        }
    }

    @Override
    public void onUseCustomClose(boolean isCustomClose) {
        closableLayout.setCloseButtonVisibility(!isCustomClose);
    }

    @Override
    public void onSetOrientationProperties(boolean allowOrientationChange, R1MraidOrientation forceOrientation) {
        this.allowOrientationChange = allowOrientationChange;
        this.forceOrientation = forceOrientation;
        if (mraidPlacementType == R1MraidPlacementType.INTERSTITIAL || viewState == R1MraidViewState.EXPANDED) {
            applyOrientation();
        }
    }

    @Override
    public void onOpen(URI uri) {
        R1EngageAd.notifyServerAbtClick(mPlacementId, uri.toString(), adClickUrl, mContext, new R1EngageAdClickListener() {
            @Override
            public void onAdClickListener(String url) {
                Intent i = new Intent(mContext, R1MraidBrowser.class);
                i.putExtra("open_url", url);
                i.putExtra("call_check", mraidPlacementType == R1MraidPlacementType.INLINE);
                mContext.startActivity(i);
            }
        });
        if (mraidListener != null) {
            mraidListener.onAdClick();
        }
    }

    @Override
    public void onOpenExternalUrl(URI url) {
        onOpen(url);
    }

    @Override
    public void onPlayVideo(URI videoUrl) {
        Intent i = new Intent(mContext, R1MraidVideoActivity.class);
        i.putExtra("play_video", videoUrl.toString());
        i.putExtra("placementId", mPlacementId);
        i.putExtra("adClickUrl", adClickUrl);
        i.putExtra("call_check", mraidPlacementType == R1MraidPlacementType.INLINE);
        mContext.startActivity(i);
    }

    @Override
    public void onVideoEnded(String videoId) {
        R1EngageAd.notifyServerAbtClick(mPlacementId, null, adClickUrl, mContext, new R1EngageAdClickListener() {
            @Override
            public void onAdClickListener(String url) {
                R1InternalEventBroadcastReceiver.sendBroadcast(R1InternalEventBroadcastReceiver.ACTION_AD_COMPLETED, mContext);
            }
        });
    }

    @Override
    public void onVisibilityChange(boolean isViewable) {
        if (viewState != R1MraidViewState.LOADING) {
            mraidWebView.notifyIsViewable(isViewable);
        }
    }

    private void setViewState(R1MraidViewState state) {
        viewState = state;
        mraidWebView.notifyViewState(state);
    }

    private void notifyScreenDimensionsAfterLayout() {
        mraidWebView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
        mraidWebView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    private void applyOrientation() {
        if (forceOrientation == R1MraidOrientation.NONE && !allowOrientationChange) {
            mContext.setRequestedOrientation(mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            mContext.setRequestedOrientation(forceOrientation.getActivityOrientation());
        }
    }

    private ViewGroup getContentView() {
        return (ViewGroup) mContext.findViewById(android.R.id.content);
    }

    private void showInClosableLayout(View view, FrameLayout.LayoutParams params) {
        if (view.getParent() != closableLayout) {
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            closableLayout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }
        if (closableLayout.getParent() == null) {
            getContentView().addView(closableLayout, params);
        } else {
            closableLayout.setLayoutParams(params);
        }
    }

    private static Rect getScreenRect(View view) {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        return new Rect(location[0], location[1], location[0] + view.getWidth(), location[1] + view.getHeight());
    }

    private void notifyScreenDimensions() {
        R1MraidScreenViewsDimen dimen = R1MraidScreenViewsDimen.getMraidScreenViewDimen();
        DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
        dimen.setScreenDimenInPx(metrics.widthPixels, metrics.heightPixels);
        Rect rect = getScreenRect(getContentView());
        dimen.rootViewXinPx = rect.left;
        dimen.rootViewYinPx = rect.top;
        dimen.rootViewWidthInPx = rect.width();
        dimen.rootViewHeightinPx = rect.height();
        rect = getScreenRect(mDefaultLayout);
        dimen.adContainerXinPx = rect.left;
        dimen.adContainerYinPx = rect.top;
        dimen.adContainerWidth = rect.width();
        dimen.adContainerHeight = rect.height();
        rect = getScreenRect(mraidWebView);
        dimen.webViewXinPx = rect.left;
        dimen.webViewYInPx = rect.top;
        dimen.webViewWidthInPx = rect.width();
        dimen.webViewHeightInPx = rect.height();
        mraidWebView.notifyScreenDimensions(dimen, mContext);
    }
}
