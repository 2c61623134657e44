/*
 * Posts the logged-in user to a promotion on a background thread. The request URI is built from
 * app resources, the user's auth token and id, and the promotion id passed as the first execute
 * argument. AsyncTask runs onPreExecute, doInBackground and onPostExecute in that order, so
 * preExHandler fires before the request and postExHandler after it. Every failure is printed and
 * swallowed inside doInBackground. postExHandler therefore runs whether or not the post succeeded
 * and always receives null.
 */
package com.solviza.android.net;

import android.net.Uri;
import android.os.AsyncTask;

import com.solviza.android.R;
import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;

/**
 * The Integer parameter carries the promotion id; progress and result types are unused.
 */
public class AddPromotionPersonSelf extends AsyncTask<Integer, Void, Void> {

    private SolvizaApplication solvizaApplication;
    private HttpEntity respEntity;
    private NetDelegate<Void> preExHandler;
    private NetDelegate<Void> postExHandler;

    /**
     * Leaves the application and both handlers unset; the handlers are null-checked before use.
     */
    public AddPromotionPersonSelf() {

    }

    public AddPromotionPersonSelf(SolvizaApplication solvizaApplication, NetDelegate<Void> preExHandler, NetDelegate<Void> postExHandler){
        this.preExHandler = preExHandler;
        this.postExHandler = postExHandler;
        this.solvizaApplication = solvizaApplication;
    }

    @Override
    protected void onPreExecute() {
        if(preExHandler != null)
            preExHandler.execute(null);
    }

    @Override
    protected Void doInBackground(Integer... params) {
        try {
            HttpPost request = new HttpPost();

            // Uri.Builder encodes the query values, e.g. promotion 7 gives a path ending in
            // /promotionPerson with promotionId=7 among the parameters.
            Uri.Builder uriBuilder = new Uri.Builder()
                    .scheme(solvizaApplication.getResources().getString(R.string.base_scheme))
                    .authority(solvizaApplication.getResources().getString(R.string.host))
                    .path(solvizaApplication.getResources().getString(R.string.base_path)
                          + "/partners/" + solvizaApplication.getResources().getInteger(R.integer.white_label_id) + "/promotionPerson")
                    .appendQueryParameter("authToken", solvizaApplication.getUserAuthToken())
                    .appendQueryParameter("personId", solvizaApplication.getLoggedInUserId())
                    .appendQueryParameter("promotionId", params[0].toString());

            Uri uri = uriBuilder.build();

            // HttpPost takes a java.net.URI, so the Android Uri is converted through its string
            // form.
            request.setURI(new URI(uri.toString()));

            HttpResponse httpResponse = null;

            // Any failure of the call, timeouts included, leaves httpResponse null, and the check
            // below then reports it.
            try {
                httpResponse = solvizaApplication.getHttpClient().execute(request);
            }
            catch (SocketTimeoutException sockTimeEx) {
                httpResponse = null;
            }
            catch (Exception ex) {
                httpResponse = null;
            }
            finally {
                if (httpResponse != null)
                    respEntity = httpResponse.getEntity();
            }

            // This exception is caught by the outer catch, so it only prints "connection problem"
            // and never reaches the caller.
            if(httpResponse == null) {
                throw new SolvizaException("connection problem");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            // Consuming the entity releases the underlying connection back to the HttpClient for
            // reuse.
            try {
                if(respEntity != null)
                {
                    respEntity.consumeContent();
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // The result is always null; callers learn of completion only through postExHandler.
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        if(postExHandler != null)
            postExHandler.execute(null);
    }
}
