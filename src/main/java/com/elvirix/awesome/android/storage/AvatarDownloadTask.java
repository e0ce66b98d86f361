/*
 * Fetches one image URL off the main thread, decodes it, and on the main thread scales and crops
 * it to 128 pixels. It then caches the result under the URL in the given AvatarCache and shows it
 * in the ImageView when there is one.
 */
package com.elvirix.awesome.android.storage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.elvirix.awesome.android.gui.chat.MessageUtils;

import java.io.InputStream;
import java.net.URL;

public class AvatarDownloadTask extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    String url;
    AvatarCache avatarCache;    
    public static final int AVATAR_SIZE = 128;
    // Toggle debug information at compile time
	private static final boolean debugMode = false;

    public AvatarDownloadTask(ImageView bmImage, AvatarCache avatarCache) {
        this.bmImage = bmImage;
        this.avatarCache = avatarCache;
        
    }
 
    @Override
    protected Bitmap doInBackground(String... urls) {          
        // Kept in a field so onPostExecute can use it as the cache key.
        url = urls[0];
        
        Bitmap bmp = null;
        // Any failure, from opening the URL to decoding, is swallowed and yields a null bitmap.
        try {        	
          InputStream in = new URL(url).openStream();
          try {
            bmp = BitmapFactory.decodeStream(in);      
          } finally {
            in.close();
          }
        } catch (Exception e) {
        }
        return bmp;
    }
    
    @Override
    protected void onPostExecute(Bitmap result) {
        // The outcome is cached even when it is null; AvatarCache then stores its placeholder, so
        // a failed URL is not downloaded again.
        Bitmap squarredBitmap = MessageUtils.scaleAndCrop(result, AVATAR_SIZE);
		avatarCache.addBitmapToMemoryCache(url, squarredBitmap);
        if (squarredBitmap != null)
        	bmImage.setImageBitmap(squarredBitmap);
    }
    
}
