/*
 * Loads images from the classpath or the file system and caches them as ImageIcon objects in two
 * static maps. One map holds unscaled icons keyed by source, and the other holds scaled icons
 * keyed by the height followed by the source. For images whose colour model has no alpha, the
 * colour of the top-left pixel becomes transparent. The synchronous methods load on the calling
 * thread. loadIconAsync returns an icon showing the placeholder image at once, and a pool thread
 * later fills that same ImageIcon through loadAndCache, which reads the image via actualLoadImage
 * and writes both caches.
 */
package de.zaldevex.telco.voip.api.utils;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.awt.image.FilteredImageSource;
import java.awt.image.ImageProducer;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/** Loads icons/images from disk/jar */
public class IconLoader {
    protected static final Log log = LogFactory.getLog(IconLoader.class);
    
    /**
     * Fixed pool of 10 threads shared by every asynchronous load.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(10);

    // map of concurrently used icons/images in use, avoid reloading.
    private static ConcurrentHashMap<String, ImageIcon> iconCache = new ConcurrentHashMap<String, ImageIcon>();
    // map of scaled versions of icons, id: heightScaling+key
    private static ConcurrentHashMap<String, ImageIcon> scaledIconCache = new ConcurrentHashMap<String, ImageIcon>();


    public static ImageIcon loadIconAsync(String source, final int height) {
	if (source == null) {
	    source = "/buttons/empty_1x24.gif";
	}
	// Scaled cache key is the height text followed by the source, e.g. height 24 and "/a.png" give
	// "24/a.png"; height -1 means unscaled.
	String key = height + source;
	
	if (height == -1 && iconCache.containsKey(source)) {
	    return iconCache.get(source);
	}
	if (scaledIconCache.containsKey(key)) {
	    return scaledIconCache.get(key);
	}

	ImageIcon icon = new ImageIcon();

	if (source != "/buttons/empty_1x24.gif") {
	    // show the empty placeholder until the real image has been loaded
	    icon.setImage(loadIcon("/buttons/empty_1x24.gif").getImage());
	    if (height == -1) {
		iconCache.put(source, icon);
	    } else {
		scaledIconCache.put(key, icon);
	    }
	    submitAsyncLoad(icon, source, height);
	} else {
	    // The placeholder path itself is loaded on the calling thread.
	    loadAndCache(icon, source, height);
	}

	return icon;
    }

    /**
     * Loads an icon synchronously accounting for the given height. If an icon
     * of this height is not in cache it's generated on demand.
     * 
     * @param source
     *            location of the icon to be loaded.
     * @param height
     *            height the icon should have, resulting in image being resized.
     */
    public static ImageIcon loadIcon(String source, final int height) {
	ImageIcon icon = new ImageIcon();
	if (source == null) {
	    source = "/buttons/empty_1x24.gif";
	}

	String key = height + source;
	// A cache hit returns a new ImageIcon wrapping the cached image, not the cached icon itself.
	if (scaledIconCache.containsKey(key)) {
	    icon.setImage(scaledIconCache.get(key).getImage());
	    return icon;
	}

	// Scaling keeps the aspect ratio with a width of at least 1: a 48x32 image at height 16 gives
	// a width of (int)(48 * 0.5) = 24.
	Image image = loadIcon(source).getImage();
	Image scaledInstance = image
		.getScaledInstance(
			Math.max(1, (int) (image.getWidth(null) * ((double) height / (double) image
				.getHeight(null)))), height,
			Image.SCALE_SMOOTH);
	ImageIcon scaledIcon = new ImageIcon(scaledInstance);
	scaledIconCache.put(key, scaledIcon);

	return scaledIcon;
    }

    /** Loads an icon synchronously. */
    public static ImageIcon loadIcon(String source) {
	if (source == null) {
	    source = "/buttons/empty_1x24.gif";
	}

	if (iconCache.containsKey(source)) {
	    return iconCache.get(source);
	}

	ImageIcon icon = new ImageIcon();

	if (source != "/buttons/empty_1x24.gif") {
	    // With height -1, loadAndCache fills icon and stores the unscaled result under source.
	    loadAndCache(icon, source, -1);
	} else {
	    loadAndCache(icon, source, -1);
	}

	return icon;
    }

    /**
     * Queues loadAndCache on the pool. On a RuntimeException, the placeholder is removed only if
     * the map still holds this exact icon, so a later call tries again. If the pool rejects the
     * task, only a warning is logged, and the cached placeholder stays.
     */
    private static void submitAsyncLoad(final ImageIcon icon,
	    final String source, final int height) {
	try {
	    executor.submit(new Runnable() {
		@Override
		public void run() {
		    try {
			loadAndCache(icon, source, height);
		    } catch (RuntimeException e) {
			log.warn("loadIconAsync failed for " + source, e);
			if (height == -1) {
			    iconCache.remove(source, icon);
			} else {
			    scaledIconCache.remove(height + source, icon);
			}
		    }
		}
	    });
	} catch (RejectedExecutionException e) {
	    log.warn("loadIconAsync could not be started", e);
	}
    }

    /** Loads an icon from the given source and puts it into cache. */
    static void loadAndCache(ImageIcon icon, String source, int height) {

	BufferedImage image = actualLoadImage(source);

	ImageProducer source2 = null;
	// Images without alpha get a filter that clears alpha on every pixel matching the top-left
	// pixel's RGB.
	if (image.getColorModel().hasAlpha()) {
	    source2 = image.getSource();
	} else {
	    TransparencyFilter transparencyFilter = new TransparencyFilter(
		    image.getRGB(0, 0));
	    source2 = new FilteredImageSource(image.getSource(),
		    transparencyFilter);
	}
	Image transparentImage = Toolkit.getDefaultToolkit().createImage(source2);

	ImageIcon loadedIcon = new ImageIcon(transparentImage);
	// Replaces any placeholder under source with the loaded icon, even when a scaled version was
	// requested.
	iconCache.put(source, loadedIcon);

	if (height != -1) {
	    Image scaledInstance = loadedIcon.getImage()
		    .getScaledInstance(
			    Math.max(1, (int) (image.getWidth(null) * ((double) height / (double) image
				    .getHeight(null)))), height,
			    Image.SCALE_SMOOTH);
	    loadedIcon = new ImageIcon(scaledInstance);
	    scaledIconCache.put(height + source, loadedIcon);
	}

	// Copies the result into the caller's icon, so references already handed out, such as an async
	// placeholder, show the real image.
	icon.setImage(loadedIcon.getImage());
    }

    /**
     * Tries a classpath resource first, then a file path. If neither exists, it retries once with
     * "." prepended, e.g. "/buttons/x.gif" becomes "./buttons/x.gif"; a missing source that
     * already starts with "." throws. An IOException becomes an IllegalArgumentException without a
     * message.
     */
    public static BufferedImage actualLoadImage(final String source) {
	try {
	    URL url = IconLoader.class.getResource(source);
	    BufferedImage image;
	    if (url == null) {
		File file = new File(source);
		if (!file.exists()) {
		    if (source.startsWith(".")) {
			throw new IllegalArgumentException("Image not found:"
				+ source);
		    } else {
			// try another time
			return actualLoadImage("." + source);
		    }
		}
		image = ImageIO.read(file);
	    } else {
		image = ImageIO.read(url);
	    }
	    return image;
	} catch (IOException e) {
	    throw new IllegalArgumentException();
	}
    }

    /**
     * Makes one key colour transparent, whatever the pixel's alpha.
     */
    static class TransparencyFilter extends RGBImageFilter {
	private int opaqueRgb;

	TransparencyFilter(int rgb) {
	    // Forcing alpha to 0xff lets the comparison ignore alpha: key 0x00ff00ff becomes
	    // 0xffff00ff, and a pixel 0x80ff00ff then matches and is returned as 0x00ff00ff.
	    opaqueRgb = rgb | 0xff000000;
	}

	@Override
	public final int filterRGB(int x, int y, int rgb) {
	    if ((0xff000000 | rgb) == opaqueRgb) {
		return 0x00ffffff & rgb;
	    } else {
		return rgb;
	    }
	}
    }
}
