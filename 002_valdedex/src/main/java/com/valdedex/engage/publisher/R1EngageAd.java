/*
 * Base type for ad formats. It declares the load and setter hooks each subclass implements, shared
 * protected state for Context, placement and click URL, and a static helper that reports a click
 * to the server. notifyServerAbtClick runs on the R1AdServer executor: it logs the click, queues a
 * Volley GET on the shared queue, records the returned sid, and picks a landing URL. That URL goes
 * to the click listener on success, on a parse error and on a network error; a null response
 * produces no callback.
 */
package com.valdedex.engage.publisher;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.valdedex.engage.mediation.R1AdServer;
import com.valdedex.engage.utils.R1EngageLogEvent;
import com.valdedex.engage.utils.R1EngageLogger;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class R1EngageAd {

    protected static final String R1_ENGAGE_AD_TYPE = "r1EngageAdType";
    protected static final String R1_ENGAGE_LOAD_URL = "r1EngageLoadUrl";
    protected static final String R1_ENGAGE_CLICK_URL = "r1EngageClickUrl";
    protected static final String R1_ENGAGE_PLACEMENT_ID = "r1EngagePlacementId";
    
    protected Context mContext;
    protected String mPlacementId;
    protected String mClickUrl;
    protected R1InternalEventBroadcastReceiver receiver;


    protected abstract void loadMraidAd(String engageUrl);
    protected abstract void loadNativeAd();
    protected abstract void setR1EngagePlacementId(String placementId);
    protected abstract void setR1AdClickUrl(String clickURL);

    public abstract void loadAdListener(R1EngageAdListener adListener);
    

    /**
     * The listener normally receives either the server's url, loadUrl with the server's params
     * merged in, or loadUrl unchanged as the fallback.
     */
    public static void notifyServerAbtClick(final String placementId, final String loadUrl, final String clickUrl, final Context context,final R1EngageAdClickListener adClickListener){
        R1AdServer.getInstance(context).getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String newAdClickUrl = clickUrl;
                if (placementId != null) {
                    // Appends the placement as a trackId parameter joined with "&", for example
                    // clickUrl "c?a=1" becomes "c?a=1&trackId=P1".
                    newAdClickUrl +="&trackId="+ placementId;
                }
                JSONObject postObject = new JSONObject();
                R1AdServer.getInstance(context).getLogEventListener().onLogEventReceived(new R1EngageLogEvent("Ad Click Fired", "Click call fired",newAdClickUrl));
                R1EngageLogger.info("TEST CLICK", "TEST Click fired with " + newAdClickUrl);

                // A GET request; the JSON object passed in is empty.
                JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET, newAdClickUrl,postObject, new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response != null) {

                                R1EngageLogger.info("TEST CLICK", "TEST Click Response Success " + response.toString());
                                R1AdServer.getInstance(context).getLogEventListener().onLogEventReceived(
                                        new R1EngageLogEvent("Ad Click Response","Click call response",response.toString()));

                                // A missing sid throws JSONException, which the catch below turns
                                // into a fallback to loadUrl.
                                String sid = response.getString("sid");
                                String url = response.optString("url", null);
                                String urlParams = response.optString("params", null);
                                R1TransactionManager.getInstance().addSid(context, sid);
                                // With no loadUrl there is nothing to merge into, so the listener
                                // receives null.
                                if(loadUrl==null){
                                    adClickListener.onAdClickListener(loadUrl);
                                    return;
                                }
                                else if(url==null||url.equals("null")){
                                    if(urlParams==null||urlParams.equals("null")){
                                        adClickListener.onAdClickListener(loadUrl);
                                        return;
                                    }else {
                                        String params = urlParams;
                                        // Handles three cases. Params starting with "/" are
                                        // appended directly, so "page" plus "/x" gives "page/x". A
                                        // leading "?" or "&" is stripped. Any other text is kept
                                        // as it is before joining.
                                        if(!urlParams.startsWith("?")&&!urlParams.startsWith("&")){
                                            if(urlParams.startsWith("/")){
                                                params = urlParams;
                                                adClickListener.onAdClickListener(loadUrl+params);
                                                return;
                                            }
                                        }
                                        else {
                                            params = urlParams.substring(1);
                                        }
                                        // Joins with "&" when loadUrl already has a query, so
                                        // "page?x=1" with "?y=2" gives "page?x=1&y=2"; otherwise
                                        // "page" with "y=2" gives "page?y=2".
                                        if(loadUrl.contains("?")){
                                            adClickListener.onAdClickListener(loadUrl+"&"+params);
                                            return;
                                        }else {
                                            adClickListener.onAdClickListener(loadUrl+"?"+params);
                                            return;
                                        }
                                    }
                                }else {
                                    adClickListener.onAdClickListener(url);
                                    return;
                                }
                            }
                        } catch (JSONException e) {
                            adClickListener.onAdClickListener(loadUrl);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On any network or HTTP error the listener still receives the original
                        // loadUrl.
                        adClickListener.onAdClickListener(loadUrl);
                        R1EngageLogger.error("Error" ,"error"+error.getLocalizedMessage());
                        return;
                    }
                });
                R1AdServer.getInstance(context).getQueue().add(req);
            }
        });
    }
}
