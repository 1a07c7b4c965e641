package com.solbelix.vex2014;

import android.content.Context;
import android.util.Log;

import com.google.android.gcm.GCMRegistrar;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/*
 * Class that contacts the server so registration occurs.
 */
public class GCMServerUtilities {
	// Base URL of the registration server
	private static final String URL_BASE =
			"http://registry.example/api/";
	private static final String REGISTER_PATH = "register/android-gcm";
	private static final String DEREGISTER_PATH = "deregister/android-gcm";
	private static final String CLASSTAG = GCMServerUtilities.class.getSimpleName();

	public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

	/*
	 * Registration status values.
	 */
	public static final int STATUS_SUCCESS = 1;
	public static final int STATUS_FAIL = 2;

	/**
	 * Register this account/device pair within the server.
	 *
	 * @param context the application's context.
	 * @param regId the registration code to send to the server.
	 */
	public static void registerWithServer(final Context context, final String regId) {
		try {
			HttpResponse response = makeRequest(context, regId, REGISTER_PATH);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.v(Constants.LOGTAG, (CLASSTAG + " Registration error " + String.valueOf(response.getStatusLine().getStatusCode())));
			} else {
				GCMRegistrar.setRegisteredOnServer(context, true);
			}
		} catch (Exception e) {
			Log.v(Constants.LOGTAG, (CLASSTAG + " Registration error " + e.getMessage()));
		}
	}

	/**
	 * Unregister this account/device pair within the server.
	 *
	 * @param context the application's context.
	 * @param regId the registration code to send to the server.
	 */
	public static void deregisterWithServer(final Context context, final String regId) {
		try {
			HttpResponse response = makeRequest(context, regId, DEREGISTER_PATH);
			if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				Log.v(Constants.LOGTAG, (CLASSTAG + " Deregistration error " + 
						String.valueOf(response.getStatusLine().getStatusCode())));
			} else {
				GCMRegistrar.setRegisteredOnServer(context, false);
			}
		} catch (Exception e) {
			Log.v(Constants.LOGTAG, (CLASSTAG + " Deregistration error " + e.getMessage()));
		}
	}

	/**
	 * Issue a form-encoded (de)registration request, retrying once on a server error.
	 */
	private static HttpResponse makeRequest(Context context, final String regId, final String path) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("regid", regId));

		HttpResponse response = makeRequestNoRetry(path, params);
		if (response.getStatusLine().getStatusCode() == HttpStatus.SC_INTERNAL_SERVER_ERROR) {
			// If we got a server error, it might of been a transient error. Next try.
			response = makeRequestNoRetry(path, params);
		}
		return response;
	}

	/**
	 * Submit a request to the web service.  The request contains only the
	 * regid.
	 */
	private static HttpResponse makeRequestNoRetry(final String path, final List<NameValuePair> params) throws Exception {
		int timeout = 5000;

		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		HttpConnectionParams.setSoTimeout(httpParams, timeout);

		DefaultHttpClient httpclient = new DefaultHttpClient(httpParams);

		URI servURL = new URI(URL_BASE + path);	

		HttpPost postMethod = new HttpPost(servURL);

		UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, "UTF-8");
		postMethod.setEntity(entity);

		return httpclient.execute(postMethod);
	}

}
