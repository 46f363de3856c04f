/*
 * Sends one HTTP request built from a method name and a URL, authenticating with the app id and
 * client key from R1PushConfig and reporting the outcome to an optional OnRequestFinishListener. A
 * caller builds the request, may attach a body with setEntity for PUT or POST, then runs execute
 * on the current thread or executeAsync on a background thread owned by this instance. Credentials
 * are read afresh on every call.
 */
package com.valdedex.emitter.network;

import android.content.Context;
import android.text.TextUtils;

import com.valdedex.emitter.push.R1PushConfig;
import com.valdedex.emitter.utils.NetworkUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.Header;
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

/**
 * Entity to make HTTP requests
 *
 */
public class Request {
	/**
	 * Stays null when the method string is not PUT, POST or GET.
	 */
	private HttpRequestBase mRequest;
	private OnRequestFinishListener mListener;
	private Context mApplicationContext;
	
	public final static String PUT = "PUT",
	                    POST = "POST",
	                    GET = "GET";

	
	/**
	 * The method match is exact and case-sensitive, so "post" matches none of the constants. Only
	 * the application context is kept.
	 */
	public Request(Context applicationContext, String method, String url) {
		mApplicationContext = applicationContext.getApplicationContext();
		if (PUT.equals(method)) {
			mRequest = new HttpPut(url);
		} else if (POST.equals(method)) {
			mRequest = new HttpPost(url);
		} else if(GET.equals(method)){
			mRequest =  new HttpGet(url);
		}
	}
	
	public Request(Context applicationContext, String method, String url, OnRequestFinishListener listener) {
		this(applicationContext, method, url);
		this.mListener = listener;
	}
	
	public void setOnRequestFinishListener(OnRequestFinishListener listener) {
		this.mListener = listener;
	}
	
	public void execute(HttpClient client) {
		
		// With no connectivity the listener gets an error callback and nothing is sent.
		if(!NetworkUtils.checkInternetConnection(mApplicationContext)) {
			if(mListener != null) {
				mListener.onFinsihError();
			}
			return;
		}
		
		try {
			if (mRequest != null) {
				String appId = R1PushConfig.getInstance(mApplicationContext).getAppId();

				// A missing app id or client key ends the call with no listener callback at all.
				if (TextUtils.isEmpty(appId)) {
					return;
				}
				
				String clientKey = R1PushConfig.getInstance(mApplicationContext).getClientKey();
				if (TextUtils.isEmpty(clientKey)) {
					return;
				}
				//User:Pass >> server:password >> appId:clientKey
				Credentials credentials = new UsernamePasswordCredentials(
						 appId+ ":" + clientKey);
				
				// The Basic scheme encodes the appId:clientKey pair into an Authorization header,
				// replacing any earlier one on this request.
				BasicScheme scheme = new BasicScheme();
				Header header = scheme.authenticate(credentials, mRequest);
				mRequest.setHeader(header);

				mRequest.setHeader("Content-Type", "application/json");
				mRequest.setHeader("Accept", "application/vnd.valdedex-v1+json");
				// Execute the call and store it in a response
				HttpResponse response = client.execute(mRequest);
				if (response != null) {
					StatusLine statusLine = response.getStatusLine();
					if (statusLine != null) {
						
						// Only 2xx codes count as success. For example, 201 or 204 gives
						// onFinsihOk, while 302 or 404 gives onFinsihError.
						if((statusLine.getStatusCode() > 199) && (statusLine.getStatusCode() < 300)){
							HttpEntity entity = response.getEntity();
							if (entity != null) {
								EntityUtils.toString(entity);
							}
							if (mListener != null) {
								mListener.onFinsihOk();
							}
						}else {
							if(mListener != null) {
								mListener.onFinsihError();
							}
						}
						
					} else {
						if(mListener != null) {
							mListener.onFinsihError();
						}
					}
					
					if(response.getEntity() != null) {
						response.getEntity().consumeContent();
					}
				}
			  }else {
				  // Reached when mRequest is null, so an unrecognized method reports success
				  // without a network call.
				  if (mListener != null) {
						mListener.onFinsihOk();
					}
			  }
		} catch (Exception e) {
			// Any exception, including I/O failures from client.execute, is printed and reported
			// as an error.
			e.printStackTrace();
			if (mListener != null) {
				mListener.onFinsihError();
			}
		}
	}
	/**
	 * Created on the first executeAsync and kept afterwards, so async calls on one instance run
	 * one after another.
	 */
	private Executor executor;
	
	public void executeAsync(final HttpClient httpClient) {
		if(executor == null ) {
			executor = Executors.newSingleThreadExecutor();
		}
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				execute(httpClient);
			}
		});
	}
	
	/**
	 * Only PUT and POST take a body. For GET, or when no method matched, the entity is ignored.
	 */
	public void setEntity(HttpEntity entity) {
		if(mRequest instanceof HttpPut){
			((HttpPut) mRequest).setEntity(entity);
		}else if(mRequest instanceof HttpPost){
		    ((HttpPost)mRequest).setEntity(entity);
		}
	}
}
