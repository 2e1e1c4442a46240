/*
 * Adapts an NiAsyncTask to AsyncTask. doInBackground passes the action strings to the processor
 * under the key "param" and calls asyncExecute on the worker thread; onPostExecute then calls
 * PostExecute on the UI thread. With a null processor both steps only log, and the background
 * result is always null.
 */
package co.mimezo.AndroidPhone;

import android.os.AsyncTask;

import java.util.List;

public class NdAsyncClient extends AsyncTask<String, Void, Object>
{

	public NiAsyncTask processor;
	public NdAsyncClient (NiAsyncTask ParamProcessor)
	{
		processor = ParamProcessor;
	}

	@Override
	protected Object doInBackground (String... Action)
	{
		 NdAutoWallPaper.debug ("NdAsyncClient/doInBackground", "Action: being started...");
		 if( processor != null)
			 {
			  processor.setParam ("param", Action);
			  processor.asyncExecute ();
			 }
		 	return null;
	}

	@Override
	protected void onPostExecute (Object result)
	{
	    NdAutoWallPaper.debug ("NdAsyncClient/onPostExecute", "");
	    if(processor != null)
	    	processor.PostExecute ();

	}

	 protected void onProgressUpdate (Object values)
	{
        NdAutoWallPaper.debug ("NdAsyncClient/onProgressUpdate", "");
    }

	protected void publishProgress (Object values)
	{
        NdAutoWallPaper.debug ("NdAsyncClient/publishProgress", "");
	}

	private List<String> downLoadImageList (String url)
	{
		return null;
	}

}
