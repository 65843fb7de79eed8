/*
 * Downloads one image on a background thread, shows it in an ImageView and hands it to a callback
 * with the list group and child positions it was started for. doInBackground fetches through
 * DataLoader.secureLoadData and decodes the body; any failure yields a null bitmap, which
 * onPostExecute still sets on the view and passes on. When a MapPoint is given, the bitmap is also
 * kept in its loadedImage.
 */
package com.dalronex.android.lineskip.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dalronex.android.lineskip.model.MapPoint;

import java.io.InputStream;

import org.apache.http.HttpResponse;

public class ImageLoader extends AsyncTask<String, Void, Bitmap> {

	public static interface ImageResponseCallbacks {

		public void doWithImage(Bitmap bitmap, int groupPos, int childPos);

	}
	private ImageResponseCallbacks iCallback;
	private ProgressBar loading;
	private int groupPos;
	private int childPos;
	private ImageView view;
	private MapPoint mp;

	public ImageLoader(ImageResponseCallbacks callback, ImageView view, ProgressBar loading, int groupPos, int childPos, MapPoint mp){
		iCallback = callback;
		this.view = view;
		this.groupPos = groupPos;
		this.loading = loading;
		this.childPos = childPos;
		this.mp = mp;
	}
	@Override
	protected Bitmap doInBackground(String... urls) {
		String url = urls[0];
		Bitmap bitmap = null;
		try {
			DataLoader dataloader = new DataLoader();
			// encode only the file name part of the url
			int last = url.lastIndexOf("/") + 1;
			String newUrl = url.substring(0, last) + Uri.encode(url.substring(last));
			HttpResponse response = dataloader.secureLoadData(newUrl, false);
			try (InputStream result = response.getEntity().getContent()) {
				bitmap = BitmapFactory.decodeStream(result);
			}
		} catch (Exception e) {
			Log.e("Error", String.valueOf(e.getMessage()));
			e.printStackTrace();
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if(loading != null){
			loading.setVisibility(View.GONE);
		}
		view.setImageBitmap(bitmap);
		if(mp != null){
			mp.loadedImage = bitmap;
			iCallback.doWithImage(bitmap, groupPos, childPos);
		}else{
			iCallback.doWithImage(bitmap, groupPos, childPos);
		}
	}
}
