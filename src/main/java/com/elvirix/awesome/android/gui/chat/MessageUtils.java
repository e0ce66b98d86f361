package com.elvirix.awesome.android.gui.chat;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import com.elvirix.awesome.R;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Utility methods for image and file message
 */
public class MessageUtils {
	
	//Formats for date and time
	private static final DateFormat fullDateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
	/**
	 * The pattern uses the default locale as it was when the class loaded.
	 */
	private static final DateFormat dayTimeFormat = new SimpleDateFormat("d MMM, HH:mm", Locale.getDefault());
	private static final DateFormat timeOnlyFormat = DateFormat.getTimeInstance(DateFormat.SHORT);
	
	/**
	 * Formats the date according to whether it is the same day or year
	 * @param date
	 * @return a formatted date string
	 */
	public static String getFormattedDate(Date date)
	{
		String result = "";
		
		// A null date yields an empty string.
		if ( date == null ) return result;
		
		result = getFormattedDate(date.getTime());
		
		return result;
		
	}
	
	/**
	 * Formats the date according to whether it is the same day or year
	 * @param timestamp
	 * @return a formatted string
	 */
	public static String getFormattedDate(long timestamp)
	{
		String result = "";
		
		Calendar now = Calendar.getInstance();
		
		Calendar time = Calendar.getInstance();
		time.setTimeInMillis(timestamp);
		
		// Same day shows the time only, same year shows "d MMM, HH:mm", e.g. "5 Mar, 14:30". Other
		// years show short date and time.
		if (now.get(Calendar.YEAR) == time.get(Calendar.YEAR)) {
			if (now.get(Calendar.MONTH) == time.get(Calendar.MONTH) &&
					now.get(Calendar.DATE) == time.get(Calendar.DATE)) {
				result = timeOnlyFormat.format(new Date(timestamp));
			} else {
				result = dayTimeFormat.format(new Date(timestamp));
			}
		} else {
			result = fullDateFormat.format(new Date(timestamp));
		}
		
		return result;
	}
	
	public static Bitmap resize(String imgPath, float scale)
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode reads the image size without loading the pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		
		// For example, 4000x3000 at scale 0.25 gives 1000x750. If the image is out of memory, null
		// is returned.
		int newWidth = (int) (imageWidth * (scale));
		int newHeight = (int) (imageHeight * (scale));
		
		try
		{
			Bitmap resizedBitmap = resize(BitmapFactory.decodeFile(imgPath), newWidth, newHeight);

			return resizedBitmap;
		}
		catch (OutOfMemoryError oomerr)
		{
			return null;
		}
	}
	
	public static Bitmap resize(Bitmap image, int maxWidth, int maxHeight) 
	{
		// Both limits must be positive; otherwise the input is returned unchanged. The aspect
		// ratio is kept. A wide target pins the height: 400x200 into 300x100 gives 200x100.
		// Otherwise the width is pinned: 400x200 into 100x100 gives 100x50.
		if ((maxHeight > 0) && (maxWidth > 0)) 
		{
			int width = image.getWidth();
			int height = image.getHeight();
			float ratio = (float) width / height;
			
			if ((float) maxWidth / (float) maxHeight > 1.0f) 
			{
				width = (int) (maxHeight * ratio);
				height = maxHeight;
			} 
			else 
			{
				width = maxWidth;
				height = (int) (maxWidth / ratio);
			}
			try
			{
				Bitmap newImage = Bitmap.createScaledBitmap(image, width, height, true);
				// The input is recycled only when a new bitmap was created, so callers must use
				// the returned bitmap. On out of memory, the unscaled input comes back.
				if (newImage != image)
					image.recycle();
				return newImage;
			}
			catch (java.lang.OutOfMemoryError ex)
			{
				return image;
			}
		} 
		else 
		{
			return image;
		}
	}
	
	
	public static Bitmap resize(String imgPath, int maxWidth, int maxHeight) 
	{
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imgPath, options);
		
		int imageWidth = options.outWidth;
		int imageHeight = options.outHeight;
		
		int newWidth = imageWidth;
        int newHeight = imageHeight;  
        
        int inSampleSize = 1;  
  
        // Halving continues until both sides fit, keeping inSampleSize a power of two. For
        // example, 4000x3000 into 800x800 takes three steps and decodes with inSampleSize 8.
        while (newWidth > maxWidth || newHeight > maxHeight) 
        {  
            newWidth /= 2;  
            newHeight /= 2;  
            inSampleSize *= 2;
        }  
        
        BitmapFactory.Options resampleOptions = new BitmapFactory.Options();  
        resampleOptions.inSampleSize = inSampleSize;  
        
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
		Bitmap resampleBitmap = BitmapFactory.decodeFile(imgPath, resampleOptions);
		
		// The downsampled bitmap is passed with its path to ExifUtils.rotateBitmap, and that
		// result is returned.
		resampleBitmap = ExifUtils.rotateBitmap(imgPath, resampleBitmap);
		return resampleBitmap;
	}
	
	public static String getFileType(String path) 
	{  
		// The type is guessed from the file name only; unknown names yield null.
		return URLConnection.guessContentTypeFromName(path);
    }
	
	/**
	 * Generates a preview image for attachments
	 * @param context 
	 * @param file
	 * @param previewSize size of the preview
	 * @return the preview image
	 */
	public static Bitmap getPreview(Context context, File file, int previewSize)
	{
		Bitmap previewBitmap = null;
		String type = getFileType(file.getName());
		if (type != null) {
			// Existing images are downsampled, and existing videos get a MINI_KIND thumbnail.
			// Anything else falls back to an icon.
			if (type.startsWith("image") && file.exists()) {
				previewBitmap = resize(file.getAbsolutePath(), previewSize, previewSize);
			} else if (type.startsWith("video") && file.exists()) {
				previewBitmap = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
			}

		}

		if (previewBitmap == null) {
			//Default attachment icon
			previewBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_branded_attachment);

			if (type != null) {
				//Get default icon for mimetype
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(file), type);

				PackageManager packManager = context.getPackageManager();
				List<ResolveInfo> resInfo = packManager.queryIntentActivities(intent, 0);
				if (resInfo != null && resInfo.size() > 0) {
					Drawable icon = resInfo.get(0).loadIcon(packManager);
					// Adaptive icons are not BitmapDrawables, so their two layers are drawn into a
					// bitmap at intrinsic size.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
							&& icon instanceof AdaptiveIconDrawable) {
						AdaptiveIconDrawable adaptiveIcon = (AdaptiveIconDrawable) icon;

						Drawable[] layers = new Drawable[2];
						layers[0] = adaptiveIcon.getBackground();
						layers[1] = adaptiveIcon.getForeground();

						LayerDrawable layerDrawable = new LayerDrawable(layers);

						Bitmap bmpOut = Bitmap.createBitmap(layerDrawable.getIntrinsicWidth(), layerDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888 );
						Canvas canvas = new Canvas(bmpOut);
						layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());

						layerDrawable.draw(canvas);

						previewBitmap = bmpOut;
					} else if (icon instanceof BitmapDrawable) {
						previewBitmap = ((BitmapDrawable) icon).getBitmap();
					} else if (icon != null && icon.getIntrinsicWidth() > 0 && icon.getIntrinsicHeight() > 0) {
						Bitmap bmpOut = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
						Canvas canvas = new Canvas(bmpOut);
						icon.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
						icon.draw(canvas);
						previewBitmap = bmpOut;
					}
				}
			}

			//Resize to match desired size
			//Images are scaled to fit in the given width, so we will resize to the larges of the sides to fill the image
			int imageSize = Math.max(previewBitmap.getHeight(), previewBitmap.getWidth());
			// The icon fallback is scaled to its own longest side, not to previewSize.
			return resize(previewBitmap, imageSize, imageSize);
		} 

		return MessageUtils.resize(previewBitmap, previewSize, previewSize);
	}
	
	/**
	 * Generates a preview image for attachments
	 * @param context 
	 * @param uri
	 * @param previewSize size of the preview
	 * @return the preview image
	 */
	public static Bitmap getPreview(Context context, Uri uri, int previewSize)
	{
		File file = FileUtils.getFile(context, uri);
		return getPreview(context, file, previewSize);
	}
	
	/**
     * Get square cropping dimension for given image bitmap
     * @param sourceBitmap
     * @return
     */
    public static int getSquareCropDimensionForBitmap(Bitmap sourceBitmap)
    {
        //If the bitmap is wider than it is tall 
        //use the height as the square crop dimension
        if (sourceBitmap.getWidth() >= sourceBitmap.getHeight()){
        	// Returns the shorter side, e.g. 800x600 gives 600.
        	return sourceBitmap.getHeight();
        }else {
        //Otherwise use the width as the square crop dimension
        	return sourceBitmap.getWidth();
        }
    }
    
    /**
     * Crops an image to the given size.
     * @param srcBmp the bitmap
     * @param dstWidth the desired size.
     * @return The cropped image.
     */
    public static Bitmap scaleAndCrop(Bitmap srcBmp, int dstWidth)
    {
    	// OPTIONS_RECYCLE_INPUT recycles srcBmp, so callers must not use it afterwards.
    	return ThumbnailUtils.extractThumbnail(srcBmp, dstWidth, dstWidth, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
    }
    
    /**
     * Creates the public storage path for a file.
     * @param context
     * @param name - the name of the file
     * @return
     */
	public static String getPublicPath(Context context, String name)
	{
		String type = getFileType(name);
		// Types other than image, video or audio, and unknown types, stay in the app's root
		// external files directory.
		String path = context.getExternalFilesDir(null).getAbsolutePath();

		if (type != null){
			if (type.startsWith("image")) {
				path = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES).getAbsolutePath();
			} else if (type.startsWith("video")) { 
				path = context.getExternalFilesDir(Environment.DIRECTORY_MOVIES).getAbsolutePath();
			} else if (type.startsWith("audio")) { 
				path = context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
			}
		}

		path = path + "/" + name;
		return path;
	}


	public static String getPrivatePath(Context context, String name)
	{
		String path;
		path = context.getFilesDir().getAbsolutePath() + "/"+ name;
		return path;
	}
}
