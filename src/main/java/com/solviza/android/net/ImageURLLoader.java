/*
 * Background task that downloads one image over HTTP and decodes it into a Bitmap for a callback.
 * The pre delegate runs before the download, and doInBackground fetches the first URL argument,
 * retrying if needed. The post delegate then receives the bitmap, or null after any failure or a
 * non-200 status.
 */
package com.solviza.android.net;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.solviza.android.SolvizaApplication;
import com.solviza.android.exceptions.SolvizaException;

import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;

public class ImageURLLoader extends AsyncTask<String, Void, Bitmap>{

	private NetDelegate<Void> preDelegate;
	private NetDelegate<Bitmap> postDelegate;
	private HttpEntity respEntity;
	private SolvizaApplication app;

	public ImageURLLoader(){} // end ImageURLLoader()

	public ImageURLLoader(SolvizaApplication app, NetDelegate<Void> preDelegate, NetDelegate<Bitmap> postDelegate)
	{
		this.preDelegate = preDelegate;
		this.postDelegate = postDelegate;
		this.app = app;

	} // end ImageURLLoader()
	
	@Override
	protected void onPreExecute() {
		if (preDelegate != null)
			preDelegate.execute(null);
	} // end onPreExecute()
	
	@Override
	protected Bitmap doInBackground(String... urlParam)
	{
		// Callers must pass at least one URL; only the first is used, and this line sits outside
		// the try.
		String url = urlParam[0];
		try
		{
			HttpGet httpMethod = new HttpGet();
			httpMethod.setURI(new URI(url));
			HttpResponse res = null;

			Integer timeOutCount = 0;
			// Same six-attempt loop as ContestBuilder: the count runs from 0 to 5, with no pause
			// between attempts.
			while(res == null && timeOutCount <= 5)
			{
				try
				{
					res = app.getHttpClient().execute(httpMethod);
				}
				catch (SocketTimeoutException e)
				{
					res = null;
				} // end try
				catch (Exception e) 
				{
					res = null;
				} // end catch
				timeOutCount++;
			} // end while

			if(res == null)
				throw new SolvizaException("connection problem");

			respEntity = res.getEntity();

			if(res.getStatusLine().getStatusCode() == 200)
			{
				// Buffering reads the whole body into memory first, so decodeStream works on a
				// complete copy instead of the live connection.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(respEntity);
				
				// get input stream from the buffered response entity
	            InputStream instream = bufHttpEntity.getContent();
	            
	            // decode to bitmap
	            Bitmap bitmap = BitmapFactory.decodeStream(instream);
	            
	            // close response input stream
	            instream.close();
	            
	            // decodeStream gives null for data it cannot decode, and that null is passed on
	            // unchanged.
	            return bitmap;
			} // end if
		} // end try
		catch (Exception e)
		{
			e.printStackTrace();
		} // end catch
		finally
		{
			if(respEntity != null)
			{
				try
				{
					// Runs even after the return above, releasing the connection.
					respEntity.consumeContent();
				} // end try
				catch(Exception e)
				{
					e.printStackTrace();
				} // end catch
			} // end if
		} // end finally

		return null;
	} // end doInbackground()
	
	@Override
	protected void onPostExecute(Bitmap image)
	{
		if (postDelegate != null)
			postDelegate.execute(image);
	} // end onPostExecute()

} // end class ImageURLLoader
