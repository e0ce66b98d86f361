/*
 * Shows avatar images in ImageViews, backed by an in-memory LRU cache keyed by avatar URL and
 * sized in kilobytes. getAvatar builds the URL from client settings and either uses a cached
 * bitmap or starts an AvatarDownloadTask. That task later stores its result here through
 * addBitmapToMemoryCache. Puts and gets lock on the cache object itself.
 */
package com.elvirix.awesome.android.storage;

import android.graphics.Bitmap;
import android.util.Log;
import android.widget.ImageView;

import androidx.collection.LruCache;

import de.zaldevex.telco.voip.api.PTTClient;
import de.zaldevex.telco.voip.protocol.PTTAddress;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.util.concurrent.RejectedExecutionException;

public class AvatarCache {
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Stored in place of a failed download so the URL counts as cached and is not fetched again.
	 * getAvatar never displays it.
	 */
	private Bitmap placeholder = Bitmap.createBitmap(1,1,Bitmap.Config.ARGB_8888);
	private final String TAG = getClass().getSimpleName();
	
	/**
	 * Example: a 256 MB heap limit gives 262144 KB, so the cache may hold about 32768 KB of
	 * bitmaps.
	 */
	public AvatarCache() {
        // Get max available VM memory, exceeding this amount will throw an
        // OutOfMemory exception. Stored in kilobytes as LruCache takes an
        // int in its constructor.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // Use 1/8th of the available memory for this memory cache.
        final int cacheSize = maxMemory / 8;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items.
                return bitmap.getByteCount() / 1024;
            }
        };
    	}
	
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
    	// A null key is silently dropped, because LruCache does not accept null keys.
    	if (key == null) return;
    	
    	synchronized(mMemoryCache) {
	        // A null bitmap is replaced by the placeholder through a recursive call, which can
	        // take the same lock again because Java monitors are reentrant.
	        if (bitmap == null)
	        	addBitmapToMemoryCache(key, placeholder);
	        else
	        	mMemoryCache.put(key, bitmap);
    	}	
    }
	    
    private Bitmap getBitmapFromMemCache(String key) {
	    if (key == null) return null; 
	    
	    synchronized (mMemoryCache) {
		    return mMemoryCache.get(key);	
		}	    
	}
    
    public void getAvatar(ImageView bmImage, final PTTClient client, final String customer) {
    	final String avatarUrl = getAvatarURL(bmImage, client, customer);
	      
	      if (avatarUrl != null) {		      
		      // An entry may be evicted between this snapshot check and the get. The get then
		      // returns null and the view is left unchanged.
		      if (mMemoryCache.snapshot().containsKey(avatarUrl)) {
		    	  final Bitmap bitmapFromMemCache = getBitmapFromMemCache(avatarUrl);
		    	  if (bitmapFromMemCache != null && !bitmapFromMemCache.equals(placeholder))
		    		  bmImage.setImageBitmap(bitmapFromMemCache);
		      } else {
		    	try {
		    		// The task writes into this cache when it finishes, so later calls for the
		    		// same URL skip the download. Executor rejection is only logged.
		    		new AvatarDownloadTask(bmImage, this).execute(avatarUrl);		    			    			    	 	
		    	} catch (RejectedExecutionException e) {
		    		Log.e(TAG,"rejected execution exception while loading avatar "+e.toString());
		    	}
			  }
		}
    }
    
    
    /**
     * The customer falls back from the client's current customer to the "ptt.customer" property
     * and then to "public". An empty host or a port of 0 also falls back to the defaults.
     */
    private String getAvatarURL(ImageView bmImage, final PTTClient client, final String customer) {
      String currentCustomer = client.getCurrentCustomer();
      
      if (currentCustomer == null || currentCustomer.equals(""))
  		currentCustomer = client.getProperty("ptt.customer", "public");
      
      if (currentCustomer == null || currentCustomer.equals(""))
    	  currentCustomer="public";
      
      String host = client.getProperty("ptt.host", "ptt.vendor.example");
      if (host == null || host.equals("")) host = "ptt.vendor.example";
      
	  int port = client.getIntProperty("ptt.port", PTTProtocol.PTTSERVER_LISTEN_PORT);
	  if (port == 0) port = PTTProtocol.PTTSERVER_LISTEN_PORT;
	  
      // The customer argument is placed first in the address, and the resolved customer third.
      PTTAddress ownAddress = new PTTAddress(customer, null, currentCustomer, host, port);
      return PTTAddress.buildUrl(ownAddress);    	    	
    }
}
