/*
 * Background task that asks the server for the partner's active promotions and hands one Promotion
 * to a callback. onPreExecute runs the pre handler, and doInBackground builds the URL, retries the
 * GET and picks an entry from the "Data" array. onPostExecute then passes the chosen promotion, or
 * null, to the post handler.
 */
package com.solviza.android.net;

import android.net.Uri;
import android.os.AsyncTask;

import com.solviza.android.Extras.Promotion;
import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ContestBuilder extends AsyncTask<Void, Void, Boolean> {

	private NetDelegate<Void> preExHandler;
	private NetDelegate<Promotion> postExHandler;
	private HttpEntity respEntity;
	private int mStatusCode;
	private SolvizaApplication solvizaApplication;
	private Promotion promo;
	/**
	 * -1, or any value of 0 or below, means take the first promotion in the response instead of
	 * matching an id.
	 */
	private long promoId = -1;

	/**
	 * With no application set, doInBackground hits an exception, catches it and returns false;
	 * null handlers are simply skipped.
	 */
	public ContestBuilder() {
	}

	public ContestBuilder(SolvizaApplication app,
			NetDelegate<Void> preExHandler, NetDelegate<Promotion> postExHandler) {
		this.preExHandler = preExHandler;
		this.postExHandler = postExHandler;
		this.solvizaApplication = app;

	}

	/** Fetches the active promotion with the given id, or none when it is not active. */
	public ContestBuilder(SolvizaApplication app,
			NetDelegate<Void> preExHandler, NetDelegate<Promotion> postExHandler, long promoId) {
		this(app, preExHandler, postExHandler);
		this.promoId = promoId;
	}

	@Override
	protected void onPreExecute() {
		if (preExHandler != null)
			preExHandler.execute(null);
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			HttpGet httpMethod = new HttpGet();

			Uri.Builder uriBuilder = new Uri.Builder();
			
			// For example, a base_path of "/api" and a white_label_id of 7 give the path
			// "/api/partners/7/promotions", followed by the authToken and activeOnly=true query
			// parameters, which Uri.Builder encodes.
			Uri promoURI = (uriBuilder
				      .scheme(solvizaApplication.getResources().getString(R.string.base_scheme))
				      .authority(solvizaApplication.getResources().getString(R.string.host))
				      .path(solvizaApplication.getResources().getString(R.string.base_path)
				    		 + "/partners/"
				    		  + solvizaApplication.getResources().getInteger(R.integer.white_label_id)
				    		   + "/promotions")
				      .appendQueryParameter("authToken", solvizaApplication.getUserAuthToken())
				      .appendQueryParameter("activeOnly", "true"))
				      .build();
			
			httpMethod.setURI(new URI(promoURI.toString()));
			HttpResponse res = null;
			Integer timeOutCount = 0;
			// Allows up to six attempts, as timeOutCount runs from 0 to 5. Any failed execute,
			// whether a timeout or another error, sets res to null and tries again at once,
			// without waiting.
			while (res == null && timeOutCount <= 5) {
				try {
					res = solvizaApplication.getHttpClient().execute(httpMethod);
				} catch (SocketTimeoutException e) {
					res = null;
				} catch (Exception e) {
					res = null;
				}
				timeOutCount++;
			}

			// The exception goes to the outer catch, so a lost connection ends with false and
			// promo still null.
			if (res == null)
				throw new SolvizaException("connection problem");

			respEntity = res.getEntity();
			mStatusCode = res.getStatusLine().getStatusCode();

			// Build the promotion from the first entry of the response data, or from the entry
			// with the requested id
			if (mStatusCode == 200) {
				String contestStr = EntityUtils.toString(respEntity);
				
				try {
					JSONObject obj = new JSONObject(contestStr);
					JSONArray data = obj.getJSONArray("Data");
					// The loop condition stops at the first match, so when ids repeat, the
					// earliest entry wins.
					for (int i = 0; i < data.length() && this.promo == null; i++)
						if (promoId <= 0 || data.getJSONObject(i).getLong("PromotionId") == promoId)
							this.promo = new Promotion(data.getJSONObject(i));
				} catch (Exception e) {
					e.printStackTrace();
					// A missing Data array or a bad entry returns false, and the post handler
					// still runs with a null promotion.
					return false;
				}
				// Returns true even when no entry matched, so callers must check the promotion for
				// null.
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// release the resources back to the connection
			// manager
			if (respEntity != null) {
				try {
					// Runs on every exit once a response was received, including the returns
					// inside the try.
					respEntity.consumeContent();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {

		// The Boolean result is not passed on, so callers learn of a failure only from a null
		// promotion.
		if (postExHandler != null)
			postExHandler.execute(promo);
	}

}
