/*
 * Bridges a WebView page's JavaScript to native code. The page calls execute with a call name and
 * id, and execute dispatches on the name. Handlers reply through executeJavascript, which posts
 * R1InternalSocialBridge.nativeCallComplete(callId, result) onto the WebView. Most calls reply
 * with "{}" at once. getProfile, getSegmentationData and the checkCached calls reply with JSON
 * taken from shared singletons, while alert replies with the chosen button label once the user
 * picks one. Unknown call names get no reply. close also clears cached video ads for video type,
 * notifies the listener and finishes the hosting Activity.
 */
package com.valdedex.engage.publisher;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.valdedex.engage.publisher.storage.R1AdListStorage;
import com.valdedex.engage.utils.R1EngageLogger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides communication between Java and the JavaScript of the ad pages
 */
public class R1AndroidNativeInterface {

    /**
     * Maps button index 0, 1 and 2 to the negative, neutral and positive dialog slots; showAlert
     * caps buttons at three, so the index stays in range.
     */
    private int[] DIALOG_BUTTONS_CONSTANTS = new int[]{ DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE };

    private R1NativeWebView webView;
    private final boolean sendViewSize;
    private final int bannerType;
    private int mAdType;

    private String mTrackId;
    private R1NativeController.NativeAdListener mListener;
    private Activity mContext;
    

    public R1AndroidNativeInterface(Activity context, int adType, R1NativeWebView webView, boolean sendViewSize, int bannerType, String trackId, R1NativeController.NativeAdListener listener) {
        this.webView = webView;
        this.sendViewSize = sendViewSize;
        this.bannerType = bannerType;
        mAdType = adType;
        mTrackId = trackId;
        mContext = context;
        mListener = listener;
    }

    /**
     * Only logs that the bridge is reachable; it sends no reply to the page.
     */
    @JavascriptInterface
    public void available() {
        R1EngageLogger.info("!","available");
    }

    /**
     * Called by the WebView on a background thread, so every WebView call or dialog that must run
     * on the UI thread is posted through webView.post or runOnUiThread.
     */
    @JavascriptInterface
    public void execute(final String bridgeVersion, final String callName, final String callId, final String jsParameters) {

        JSONObject params = null;
        // params stays null for an empty string, the literal text "null" or malformed JSON, and
        // the handlers below check for that before reading it.
        if (!TextUtils.isEmpty(jsParameters) && !"null".equals(jsParameters)) {
            try {
                params = new JSONObject(jsParameters);
            } catch (JSONException ignore) {
            }
        }

        if ("registerConnectionCallback".equals(callName)) {
            // Passes false when registering; the page receives "{}" once the registration call
            // returns.
            webView.registerConnectionCallback(false);
            completeWithEmptyAnswer(callId);
        }

        if ("unregisterConnectionCallback".equals(callName)) {
            webView.unregisterConnectionCallback();
            completeWithEmptyAnswer(callId);
        }

        else if ("close".equals(callName)) {
            completeWithEmptyAnswer(callId);
            if (webView != null) {
                // ad type 3 is video
                if (mAdType == 3) {
                    // Clears the cached video list so a closed video ad is not offered again from
                    // storage.
                    R1AdListStorage.getInstance().resetVideolList();
                }
            if(mListener!=null){
                mListener.onAdClose();
            }
              mContext.finish();
            }
        }

        else if ("click".equals(callName)) {
            completeWithEmptyAnswer(callId);
            // A click without an "sid" field still gets its reply but does not notify the
            // listener.
            if ( params != null && params.has("sid") ) {
                try {
                    String sid = params.getString("sid");
                    R1EngageLogger.info("TEST CLICK"," TEST Click triggered with SID " + sid);
                    if (!TextUtils.isEmpty(sid) && webView != null) {
                        if (webView.getContext() != null) {
                            // Records the sid with the transaction manager, which also needs the
                            // WebView's Context.
                            R1TransactionManager.getInstance().addSid(webView.getContext(), sid);
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if(mListener!=null){
                    mListener.onAdClick();
                }
            }
        }

        else if ("notifyNoOffers".equals(callName)) {
            completeWithEmptyAnswer(callId);
        }

        else if ("notifyLoadError".equals(callName)) {
            completeWithEmptyAnswer(callId);
            if ( webView != null && webView.getContext() != null ) {
            }
        }

        else if ("notifyOffersAvailable".equals(callName)) {
            completeWithEmptyAnswer(callId);
            if ( webView != null && webView.getContext() != null ) {
                Bundle adParams = new Bundle();
                adParams.putString("Ad Network Name", "engage");

            }
        }

        else if ("complete".equals(callName) ) {
            if(params!=null){
                // Passes the whole params object; nothing is recorded when params is null, but the
                // page still gets "{}".
                R1TransactionManager.getInstance().completeWithSid(params);
            }

            completeWithEmptyAnswer(callId);
        }

        else if ( "getProfile".equals(callName) ) {
            // Starts from the shared profile JSON. When sendViewSize is set, it adds the requested
            // width and height, and marks banner types below CUSTOM_SIZE as "predefined". A
            // JSONException stops the additions but still sends whatever was built.
            final JSONObject object = R1ProfileInfo.getInstance().createProfile();
            try {
                if ( sendViewSize) {
                    if (bannerType < R1EngageBanner.CUSTOM_SIZE)
                        object.put("bannerSize", "predefined");

                    object.put("width", webView.getRequestWidth() );
                    object.put("height", webView.getRequestHeight());
                }
            } catch (JSONException ignore) {}
            webView.post(new Runnable() {
                        @Override
                        public void run() {
                            executeJavascript(callId, object.toString());
                        }
                    }
            );

        }
        else if ( "offerCompleted".equals(callName) ) {
            completeWithEmptyAnswer(callId);
        }

        else if ("alert".equals(callName) ) {
            // Copied to a final local because params is reassigned inside the try above and so
            // cannot be captured directly by the anonymous Runnable.
            final JSONObject alertParams = params;
            mContext.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The dialog title is always the fixed text "offerCompleted"; the page's own
                    // text goes into the message.
                    showAlert(callId, "offerCompleted", alertParams);
                }
            });
        }

        else if ( "registerBackCallback".equals(callName) ) {
            webView.registerBackCallback();
            completeWithEmptyAnswer(callId);
        } else if ( "unregisterBackCallback".equals(callName) ) {
            webView.unregisterBackCallback();
            completeWithEmptyAnswer(callId);
        }

        else if ( "getSegmentationData".equals(callName) ) {
            final JSONObject object = new JSONObject();
            try {
                // Tags are written into a fresh object; if that throws, the page receives whatever
                // was filled so far, possibly "{}".
                R1ProfileInfo.getInstance().createTagsObject(object);
            } catch (JSONException ignore) {
            }

            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }

        else if ( "checkCachedInterstitial".equals(callName) ) {
            // The cached list from storage is sent unchanged; the same pattern repeats for banner,
            // offerwall and video below.
            final JSONObject object = R1AdListStorage.getInstance().getInterstitialList();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }

        else if ( "checkCachedBanner".equals(callName) ) {
            final JSONObject object = R1AdListStorage.getInstance().getBannerList();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }

        else if ( "checkCachedOfferwall".equals(callName) ) {
            final JSONObject object = R1AdListStorage.getInstance().getOfferwallList();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }

        else if ( "checkCachedVideo".equals(callName) ) {
            final JSONObject object = R1AdListStorage.getInstance().getVideoList();
            webView.post(new Runnable() {
                @Override
                public void run() {
                    executeJavascript(callId, object.toString());
                }
            });
        }
    }



    private void completeWithEmptyAnswer(final String callId) {
        webView.post(new Runnable() {
                    @Override
                    public void run() {
                        executeJavascript(callId, "{}");
                    }
                }
        );
    }

    /**
     * Uses evaluateJavascript above API 18 and a javascript: URL on older releases. callId and
     * result are pasted in raw, so result must already be a valid script literal. For example,
     * callId 7 with "{}" runs R1InternalSocialBridge.nativeCallComplete(7, {}); and a null result
     * becomes the text null through string concatenation.
     */
    private void executeJavascript(String callId, String result) {
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
            webView.evaluateJavascript("R1InternalSocialBridge.nativeCallComplete(" + callId + ", " + result + ");", null);
        } else {
            webView.loadUrl("javascript:R1InternalSocialBridge.nativeCallComplete(" + callId + ", " + result + ");");
        }
    }

    @TargetApi(Build.VERSION_CODES.CUPCAKE)
    private void showAlert( final String callId, final String name, JSONObject params) {
        if ( webView == null )
            return;

        
        String message = null;
        JSONArray buttons = null;
        String[] buttonNames = null;

        // With no params the dialog shows the literal text "null".
        if (params == null) {
            message = "null";
        } else {
            // The message field is read only when buttons are present; without buttons, the whole
            // params JSON becomes the message. If reading the buttons throws, the message stays
            // null.
            if ( params.has("buttons") ) {
                try {
                    Object obj = params.get("buttons");
                    if (obj instanceof JSONArray) {
                        buttons = (JSONArray) obj;
                        int length = buttons.length();
                        buttonNames = new String[length];
                        for(int i = 0;i  <length;i++){
                            buttonNames[i] = buttons.getString(i);
                        }
                    }

                    message = (String) params.get("message");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                message = params.toString();
            }
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle( name ).setMessage(message).setCancelable(true);

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);

        if ( buttonNames != null ) {

            int length = buttonNames.length;
            // Extra labels beyond the three dialog slots are dropped.
            if ( length > 3 )
                length = 3;
            for(int i = 0;i<length;i++){
                final String buttonName = buttonNames[i];
                dialog.setButton(DIALOG_BUTTONS_CONSTANTS[i], buttonName, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        webView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Replies with the label as a single-quoted script string,
                                        // escaping backslashes before quotes, so It's becomes
                                        // 'It\'s'.
                                        executeJavascript(callId, "'" + buttonName.replace("\\", "\\\\").replace("'", "\\'") + "'");
                                    }
                                }
                        );
                        dialog.dismiss();
                    }
                }
            );
            }

        }
        else {
            // A plain alert with no buttons gets a single OK that only dismisses; the page
            // receives no reply.
            dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        }

        // Because touching outside does not cancel, only the back key triggers this. It replies
        // null, and only for alerts that had buttons.
        if ( buttonNames != null ) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            webView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            executeJavascript(callId, null);
                                        }
                                    }
                            );
                        }
                    }
            );
        }

        // Ties the dialog to the Activity passed into the constructor.
        dialog.setOwnerActivity(mContext);
        dialog.show();
    }

}
