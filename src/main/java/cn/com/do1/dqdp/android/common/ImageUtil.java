/*
 * Loads remote images into a static URL-keyed cache shared by all callers, and offers drawable
 * scaling and dp-to-pixel conversion. loadDrawable answers from the cache at once. On a miss it
 * returns null and starts a new thread that downloads through HttpHelper.downImage, then posts the
 * result to the main looper for the callback. Entries are never removed, and concurrent misses on
 * one URL each start their own download.
 */
package cn.com.do1.dqdp.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 图片加载工具: 下载过的图片按URL保存
 */
public class ImageUtil {

	/**
	 * ConcurrentHashMap because download threads write while callers read; it rejects null values,
	 * hence the null check before put.
	 */
	private static Map<String, Drawable> imageCache = new ConcurrentHashMap<String, Drawable>();

	/**
	 * 图片加载完成的回调, 在主线程调用
	 */
	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl) throws Exception;
	}

	/**
	 * Returns the drawable already loaded for url. Otherwise returns null, downloads it on a
	 * background thread and hands it, null on failure, to callback on the main thread.
	 */
	public static Drawable loadDrawable(Context ctx, final String url, final ImageCallback callback) {
		Drawable cached = imageCache.get(url);
		if (cached != null) {
			return cached;
		}
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				Drawable downloaded = null;
				try {
					downloaded = new HttpHelper().downImage(url);
					if (downloaded != null) {
						imageCache.put(url, downloaded);
					}
				} catch (RuntimeException e) {
					Log.e("dqdp-android", e.getMessage(), e);
				}
				final Drawable drawable = downloaded;
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							callback.imageLoaded(drawable, url);
						} catch (Exception e) {
							Log.e("dqdp-android", e.getMessage(), e);
						}
					}
				});
			}
		}.start();
		return null;
	}

	/**
	 * 将图片缩放到 w x h
	 */
	public static Drawable zoomDrawable(Drawable drawable, int w, int h) {
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// setBounds changes the passed drawable's bounds as a side effect, and the drawable is
		// stretched to fill w by h.
		drawable.setBounds(0, 0, w, h);
		drawable.draw(new Canvas(bitmap));
		// DENSITY_NONE keeps the bitmap from being rescaled for screen density, so it shows at
		// exactly w by h pixels.
		bitmap.setDensity(Bitmap.DENSITY_NONE);
		return new BitmapDrawable(null, bitmap);
	}

	/**
	 * dp转换为像素
	 */
	public static int dip2px(Context ctx, int dp) {
		// Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5
		// gives 5.
		return (int) (dp * ctx.getResources().getDisplayMetrics().density + 0.5f);
	}
}
