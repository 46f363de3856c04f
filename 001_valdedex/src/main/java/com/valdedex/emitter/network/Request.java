/*
 * Wraps one Apache HttpClient request built for PUT, POST or GET. execute checks connectivity,
 * adds Basic authorization from the configured app id and client key plus JSON headers, sends the
 * request and reports success or failure to an optional listener. executeAsync runs the same work
 * on a background thread. setEntity attaches a body only for PUT and POST.
 */
package com.valdedex.emitter.network;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.NetworkUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.util.EntityUtils;

public class Request {
    public final static String PUT = "PUT";
    public final static String POST = "POST";
    public final static String GET = "GET";
    private Context applicationContext;
    private HttpRequestBase request;
    private OnRequestFinishListener listener;
    private Executor executor;

    /**
     * Any method other than the three constants leaves request null.
     */
    public Request(Context context, String method, String url) {
        applicationContext = context.getApplicationContext();
        if (PUT.equals(method))
            request = new HttpPut(url);
        else if (POST.equals(method))
            request = new HttpPost(url);
        else if (GET.equals(method))
            request = new HttpGet(url);
    }

    public Request(Context context, String method, String url, OnRequestFinishListener listener) {
        this(context, method, url);
        this.listener = listener;
    }

    public void setOnRequestFinishListener(OnRequestFinishListener listener){
        this.listener = listener;
    }

    /**
     * Runs on the calling thread. Without a connection the listener gets an error and nothing is
     * sent.
     */
    public void execute(final HttpClient httpClient){
        if (!NetworkUtils.checkInternetConnection(applicationContext)){
            if (listener != null)
                listener.onFinsihError();
            return;
        }
        try {
            if (request != null) {
                String app_id = R1PushConfig.getInstance(applicationContext).getAppId();

                // An empty app id or client key ends the call without any listener callback.
                if (TextUtils.isEmpty(app_id))
                    return;

                String app_key = R1PushConfig.getInstance(applicationContext).getClientKey();

                if (TextUtils.isEmpty(app_key))
                    return;
                // The single-string constructor splits "id:key" at the colon into user name and
                // password, and BasicScheme turns them into a Basic Authorization header for this
                // request.
                Credentials creds = new UsernamePasswordCredentials(app_id + ":" + app_key);

                request.setHeader(new BasicScheme().authenticate(creds, request));
                request.setHeader("Content-Type", "application/json");
                request.setHeader("Accept", "application/vnd.valdedex-v1+json");

                HttpResponse responce = null;
                responce = httpClient.execute(request);
                if (responce != null) {
                    StatusLine status = responce.getStatusLine();
                    if (status != null) {
                        // Any 2xx code counts as success: 204 succeeds, while 301 or 404 fails.
                        if (status.getStatusCode() > 199 && status.getStatusCode() < 300) {
                            HttpEntity responceEntity = responce.getEntity();
                            if (responceEntity != null) {
                                EntityUtils.toString(responceEntity);
                            }
                            if (listener != null) {
                                listener.onFinsihOk();
                            }
                        } else {
                            if (listener != null)
                                listener.onFinsihError();
                        }
                    } else if (listener != null)
                        listener.onFinsihError();
                    // Consuming the entity releases the connection back to the client even when
                    // the body was not read.
                    if (responce.getEntity() != null)
                        responce.getEntity().consumeContent();
                }
            } else {
                if (listener != null)
                    listener.onFinsihOk();
            }
        }catch (Exception ex){
            // Any exception during header setup or sending is reported to the listener as an
            // error.
            ex.printStackTrace();
            if (listener != null)
                listener.onFinsihError();
        }

    }

    /**
     * The executor is a single thread created on first use for each Request, so repeated async
     * calls on the same object run one after another in call order.
     */
    public void executeAsync(final HttpClient httpClient) {
        if (executor == null)
            executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                execute(httpClient);
            }
        });
    }

    /**
     * For GET requests, and when request is null, the entity is ignored.
     */
    public void setEntity(HttpEntity entity) {
        if (request instanceof HttpPut)
            ((HttpPut) request).setEntity(entity);
        else if (request instanceof HttpPost)
            ((HttpPost) request).setEntity(entity);
    }
}
