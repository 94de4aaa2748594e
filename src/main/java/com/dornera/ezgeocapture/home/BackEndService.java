/*
 * Started service that, when the network is connected, loads images through AsyncImageDataLoader,
 * groups them by case id and passes the groups to ImageUploadTaskBackService. The upload task
 * calls back onUploadTaskFinished, which writes the upload flag and upload time of each uploaded
 * image to the content provider in one batch. The loader callbacks and the content observer have
 * empty bodies. Stopping the service sends a broadcast.
 */
package com.dornera.ezgeocapture.home;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dornera.ezgeocapture.backgroundtask.ImageUploadTaskBackService;
import com.dornera.ezgeocapture.content.AsyncImageDataLoader;
import com.dornera.ezgeocapture.content.Contract;
import com.dornera.ezgeocapture.model.ImageObject;
import com.dornera.ezgeocapture.utils.LogUtils;
import com.dornera.ezgeocapture.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;

public class BackEndService extends Service implements
		ImageUploadTaskBackService.ImageUploadTaskListener,LoaderManager.LoaderCallbacks<ArrayList<ImageObject>>{


	private static final String LOG_TAG = LogUtils.makeLogTag(BackEndService.class.getSimpleName());
	private static final boolean LOG = true;

	private static final String TAG = BackEndService.class.getSimpleName();
	private int counter = 0;

    @Override
    public void onUploadTaskFinished(ArrayList<ImageObject> images) {
		// A null or empty result leaves the provider untouched.
		if( images == null || images.size() <= 0)
			return;
		ArrayList<ContentProviderOperation> cpo = new ArrayList<ContentProviderOperation>( images.size());
		for(ImageObject image : images){
			// Only images that report being uploaded become update operations, so a partly failed
			// upload changes only the successful rows.
			if( image.getIsUploaded() ){
				ContentValues cv = new ContentValues();
				cv.put("isUploaded", 1);
				cv.put("uploadTime", image.getUploadeTime());
				Uri uri = Contract.ImageData.buildImageDataUri( String.valueOf(image.getId()) );
				cpo.add(ContentProviderOperation.newUpdate(uri).withValues(cv).build());
			}
		}
        if( cpo.size() > 0){
            try {
                ContentProviderResult[] cpResults = getContentResolver().
                        applyBatch(Contract.CONTENT_AUTHORITY, cpo);
                // A short result is logged as the difference. For example, 5 operations with 3
                // results logs "2images not saved."; nothing is retried.
                if( cpResults == null || cpResults.length != cpo.size()){
                    if(LOG) LogUtils.LOGD(LOG_TAG, (cpo.size() - (cpResults == null ? 0 : cpResults.length)) + "images not saved.");
                }
            } catch (RemoteException e) {
                if(LOG) LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
            } catch (OperationApplicationException e) {
                if(LOG) LogUtils.LOGE(LOG_TAG, e.getLocalizedMessage());
            }
        }
    }

	/**
	 * Orders images by String.compareTo on the case id, which is lexicographic, so "10" sorts
	 * before "9".
	 */
	public class ImageComparator implements  Comparator<ImageObject> {
		@Override
		public int compare(ImageObject c1, ImageObject c2) {
			return c1.getCaseId().compareTo(c2.getCaseId());
		}
	}

    @Override
    public Loader<ArrayList<ImageObject>> onCreateLoader(int id, Bundle args) {
        // Uses the same loader argument, 202, as the load in onStartCommand.
        return new AsyncImageDataLoader(this, 202);
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<ImageObject>> loader, ArrayList<ImageObject> data) {


    }

    @Override
    public void onLoaderReset(Loader<ArrayList<ImageObject>> loader) {

    }


	private final ContentObserver m_contentObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange, Uri uri) {

		}

		@Override
		public void onChange(boolean selfChange) {

		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Ignores its context argument.
	 */
	public BackEndService(Context applicationContext) {
		super();
		Log.i(TAG, "SensorService class");
	}

	/**
	 * Android creates services through a public no-argument constructor.
	 */
	public BackEndService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();
        Log.i(TAG, "onCreate()");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);



        Log.i(TAG, "onStartCommand()");

        if (NetworkUtils.isConnected(this)) {

            // loadInBackground is called directly here, so the load runs on the thread that calls
            // onStartCommand.
            AsyncImageDataLoader asyncImageDataLoader = new AsyncImageDataLoader( this, 202);
            ArrayList<ImageObject> temp = asyncImageDataLoader.loadInBackground();
            String key = null;
            ArrayList<ImageObject> list=null;
            HashMap<String,ArrayList<ImageObject>> passing = new HashMap<>();

            // Group the pending images by case id.
            if( temp != null && temp.size() != 0) {
                for(int i = 0;i<temp.size();i++) {
                    Log.i(TAG,"name : "+temp.get(i).getImageName());
                    Log.i(TAG,"count : "+i);

                    // Every image must have a non-null case id, or key.equals throws.
                    key = temp.get(i).getCaseId();
                    list = new ArrayList<>();
                    // Rebuilds the whole group for each image, so a repeated case id just
                    // overwrites its entry with an equal list. For example, cases A, B, A give A
                    // with images 0 and 2 and B with image 1.
                    for(int j = 0;j<temp.size();j++) {
                        if(key.equals(temp.get(j).getCaseId())) {
                            list.add(temp.get(j));
                        }
                    }
                    passing.put(key, list);
                }
            }

			Log.i(TAG,"size : "+passing.size());

            //Upload all images that are not uploaded
            if (passing.size() != 0) {
                // The last argument is the number of case groups, not the number of images.
                ImageUploadTaskBackService imageUploadTaskBackService = new ImageUploadTaskBackService(this, this,passing.size());

                imageUploadTaskBackService.execute(new HashMap[]{passing});
            }
        }

		// START_STICKY asks the system to recreate the service after it is killed, possibly with a
		// null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "serviceOnDestroy()");
		super.onDestroy();
		// The action is the service's fully qualified class name, so a receiver registered for
		// that action is told the service is being destroyed.
		Intent broadcastIntent = new Intent("com.dornera.ezgeocapture.home.BackEndService");
        sendBroadcast(broadcastIntent);
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		Log.i(TAG, "serviceonTaskRemoved()");
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		Log.i(TAG, "onLowMemory()");
	}

}
