/*
 * Displays images in ImageView widgets from three cache levels: an in-memory LRU of downsampled
 * bitmaps keyed by URL, then files named by the URL's MD5 hash under a cache directory, then an
 * HTTP download. loadToImageView serves a memory hit at once. On a miss it starts ReadImageTask,
 * which decodes the disk copy into memory or else hands off to DownloadImageTask; both finish by
 * calling showBitmap and rewriting the bytes with WriteImageTask. mViewUrls remembers each view's
 * latest URL so that a finished load reaches only views still waiting for it. mLstImgUrls holds
 * URLs with a load in flight so that repeated requests do not start a second task.
 */
package com.gallenia.libs.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.util.LruCache;
import android.widget.ImageView;

import com.gallenia.libs.log.Tracer;
import com.gallenia.libs.security.Md5;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class ImageLoader {

	/**
	 * Shared instance; whichever getInstance overload runs first fixes the context and cache
	 * directory, and the arguments of later calls are ignored.
	 */
	private static ImageLoader mInstance = null;

	/**
	 * Default downsampling bounds in pixels; each new Options copies them when constructed, and
	 * setMaxImageWidth/Height change them for every later Options and for calls made without
	 * Options.
	 */
	private static int  S_MAX_IMGWIDTH = 300;
	private static int  S_MAX_IMGHEIGHT = 300;

	// Context
	private Context mContext = null;

	// 缓存目录名称
	private String mCacheDirName = "";
	/**
	 * Root under which the cache directory is created: external storage when mounted, else the
	 * app's cache directory, or the parent-free absolute path of a directory passed in directly.
	 */
	private String mCacheDirPath = "";
	private LruCache<String, Bitmap> mMemoryCache = null;

	private File mCacheDir = null;

	/**
	 * URLs with a ReadImageTask or DownloadImageTask in flight; entries are added in onPreExecute
	 * and removed when the load finishes or is cancelled, all on the main thread.
	 */
	private List<String> mLstImgUrls = new ArrayList<String>();

	// The url most recently requested for each image view
	private Map<ImageView, String> mViewUrls = new WeakHashMap<ImageView, String>();

	/**
	 * Names the cache directory after the last segment of the package name, so a package
	 * "a.b.viewer" caches under <root>/viewer.
	 */
	private ImageLoader(Context context) {
		mContext = context;
		// Get the Cache Directory Name
		String pkgName = context.getPackageName();
		int index = pkgName.lastIndexOf(".");
		mCacheDirName = pkgName.substring(index + 1);
		mCacheDirPath = getCacheDirPath();
		mCacheDir = createCacheDir();
		initMemorySize();
	}

	/**
	 * Uses the given directory as is, creating any missing parents with mkdirs, whereas the other
	 * constructors create only the last level.
	 */
	private ImageLoader(Context context, File cacheDir) {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}
		mContext = context;
		mCacheDirName = cacheDir.getName();
		mCacheDirPath = cacheDir.getAbsolutePath();
		mCacheDir = cacheDir;
		initMemorySize();
	}

	private ImageLoader(Context context, String cacheDirName) {
		mContext = context;
		mCacheDirName = cacheDirName;
		mCacheDirPath = getCacheDirPath();
		mCacheDir = createCacheDir();
		initMemorySize();
	}

	public static ImageLoader getInstance(Context context) {
		if (mInstance == null) {
			mInstance = new ImageLoader(context);
		}

		return mInstance;
	}

	public static ImageLoader getInstance(Context context, String cacheDirName) {
		if (mInstance == null) {
			mInstance = new ImageLoader(context, cacheDirName);
		}

		return mInstance;
	}

	public static ImageLoader getInstance(Context context, File cacheDir) {
		if (mInstance == null) {
			mInstance = new ImageLoader(context, cacheDir);
		}

		return mInstance;
	}

	/**
	 * 加载缓存位图资源
	 *
	 * @param url
	 * @return
	 */
	public Bitmap loadBitmap(String url) {
		// Consults memory only, so null does not mean the image is absent on disk; a null or empty
		// url returns null without touching the cache.
		Bitmap bmResult = null;
		if ((url != null) && (url.length() != 0)) {

			bmResult = mMemoryCache.get(url);
		}

		return bmResult;
	}

	/**
	 * 保存位图到内存或临时目录下
	 *
	 * @param url
	 * @param bm
	 */
	public void saveBitmap(String url, Bitmap bm, Options opts) {

		// Round-trips the bitmap through full-quality PNG bytes, so the cached copy is downsampled
		// and filtered the same way as disk and network data, and the same bytes are persisted; a
		// null bitmap is ignored.
		if (bm != null) {
			// Save to memory
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] bmData = baos.toByteArray();
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			boolean bSaved = saveBitmap(url, bmData, opts);
			// The disk write is skipped when decoding fails or runs out of memory, so only images
			// that decoded reach the cache directory this way.
			if (bSaved) {
				// Save to memory successful, write to sdcard
				String imgPath = getImagePath(url);
				new WriteImageTask(imgPath).execute(bmData);
			}
		}
	}

	/**
	 * 保存位图到内存或临时目录下
	 *
	 * @param url
	 * @param bitmap
	 */
	public void saveBitmap(String url, Bitmap bitmap) {
		saveBitmap(url, bitmap, null);
	}

	/**
	 * 加载位图到ImageView控件上
	 *
	 * @param iv
	 * @param url
	 */
	public void loadToImageView(ImageView iv, String url) {
		loadToImageView(iv, url, 0, null);
	}

	/**
	 * 加载位图到ImageView控件上
	 *
	 * @param iv
	 * @param url
	 */
	public void loadToImageView(ImageView iv, String url, Options opts) {
		loadToImageView(iv, url, 0, opts);
	}

	/**
	 * 加载位图到ImageView控件上
	 *
	 * @param iv
	 * @param url
	 */
	public void loadToImageView(ImageView iv, String url, int defaultResId) {
		loadToImageView(iv, url, defaultResId, null);
	}

	/**
	 * 加载位图到ImageView控件上
	 *
	 * @param iv
	 * @param url
	 */
	public void loadToImageView(ImageView iv, String url, int defaultResId, Options opts) {
		Tracer.V("ZYL", "请求图片:" + url);
		// Recorded before anything else, so even a memory hit or a default image overrides this
		// view's earlier pending request: when an older task finishes, showBitmap no longer
		// matches this view.
		mViewUrls.put(iv, url);
		// Image Is existing in cache?
		Bitmap bm = loadBitmap(url);
		if (bm == null) {
			// Load Bitmap Failure May not exiting in Sdcard too
			if ((url == null) || (url.length() == 0)) {
				// URL is not available
				// set default bitmap to image view
				iv.setImageResource(defaultResId);
			} else {
				Tracer.V("ZYL", "图片不存在!");
				// Process the image from the sdcard
				if (!mLstImgUrls.contains(url)) {
					new ReadImageTask(iv, url, defaultResId, opts).execute();
				} else {
					iv.setImageResource(defaultResId);
				}
			}
		} else {
			// Load bitmap Success
			Tracer.V("ZYL", "图片已存在!");
			iv.setImageBitmap(bm);
		}
	}

	/**
	 * 建立图片缓存目录
	 *
	 * @return
	 */
	private File createCacheDir() {
		// mkdir creates only the last level, so this relies on mCacheDirPath already existing.
		String dir = mCacheDirPath + File.separator + mCacheDirName;
		File files = new File(dir);
		if (!files.exists()) {
			files.mkdir();
		}

		return files;
	}

	/**
	 * 初始化缓存内存大小
	 */
	private void initMemorySize() {
		// Sizes are in kilobytes: with a 64 MB heap, maxMemory is 65536 KB and the cache holds up
		// to 8192 KB of bitmaps.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
		final int cacheSize = maxMemory / 8;
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {

			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts each bitmap in KB to match the cache size; a 300x300 ARGB_8888 bitmap has
				// 1200 row bytes, giving 1200*300/1024 = 351 KB.
				return value.getRowBytes() * value.getHeight() / 1024;
			}
		};
	}

	/**
	 * 获取缓存目录对象
	 * 
	 * @return
	 */
	private String getCacheDirPath() {
		String path = "";
		String sdcardState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(sdcardState)) {
			path = Environment.getExternalStorageDirectory().getAbsolutePath();
		} else {
			path = mContext.getCacheDir().getAbsolutePath();
		}

		return path;
	}

	/**
	 * 将原串转换为MD5串
	 *
	 * @param src
	 * @return
	 */
	private String getMD5String(String src) {
		String md5String = "";
		try {

			// The hash gives a file name free of URL characters such as '/' and ':'; the fallback
			// strips only slashes, so other URL characters stay in the name.
			md5String = Md5.get(src);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Filter the src by yourself
			md5String = src.replaceAll("/", "");
		}

		return md5String;
	}

	/**
	 * Hands the freshly cached bitmap to every view whose latest request is this URL, so views
	 * that asked while the load was in flight are filled too, and views that have since asked for
	 * another URL are left alone. If the bitmap is not in memory, because decoding failed or it
	 * was evicted, only the requesting view falls back to the default image, and only if it still
	 * wants this URL.
	 */
	private void showBitmap(ImageView iv, String url, int defaultResId) {
		Bitmap bitmap = loadBitmap(url);
		for (Map.Entry<ImageView, String> entry : mViewUrls.entrySet()) {
			if (url.equals(entry.getValue())) {
				if (bitmap != null) {
					entry.getKey().setImageBitmap(bitmap);
				} else if (entry.getKey() == iv) {
					iv.setImageResource(defaultResId);
				}
			}
		}
	}

	/**
	 * Picks the larger integer ratio of raw size to requested bound: for a 1200x900 image and
	 * 300x300, width gives 4 and height gives 3, so 4 is used and the result is 300x225. An image
	 * smaller than the bounds yields 0, which BitmapFactory treats as 1. reqWidth and reqHeight
	 * must be nonzero, or the division throws ArithmeticException.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (width / reqWidth > height / reqHeight) {
			inSampleSize = width / reqWidth;
		} else {
			inSampleSize = height / reqHeight;
		}

		return inSampleSize;
	}

	/**
	 * 设置图片最大宽度
	 *
	 * @param maxWidth
	 */
	public void setMaxImageWidth(int maxWidth) {
		// Changes the static default, which affects Options created afterwards but not existing
		// ones.
		S_MAX_IMGWIDTH = maxWidth;
	}

	/**
	 * 设置图片的最大高度
	 *
	 * @param maxHeight
	 */
	public void setMaxImageHeight(int maxHeight) {
		S_MAX_IMGHEIGHT = maxHeight;
	}

	/**
	 * 获取图片的存放绝对路径
	 *
	 * @param url
	 * @return
	 */
	private String getImagePath(String url) {
		// The same URL always maps to the same file, so reads, downloads and writes for a URL
		// share one path.
		String fileName = getMD5String(url);
		String cacheDir = mCacheDir.getAbsolutePath();
		String imgPath = cacheDir + File.separator + fileName;

		return imgPath;
	}

	/**
	 * Decodes in two passes: the first reads only the dimensions, and the second decodes with the
	 * computed sample size. Returns true only when a bitmap was decoded and put into the memory
	 * cache; null data, undecodable data and OutOfMemoryError all give false and leave the cache
	 * unchanged. Runs on the tasks' background threads as well as on the caller's thread.
	 */
	private boolean saveBitmap(String url, byte[] imgData, Options opts) {

		boolean blResult = false;
		if (imgData != null) {
			// Load Image Bitmap
			BitmapFactory.Options options = new BitmapFactory.Options();
			// 设置 inSampleSize 首先获得位图的原始尺寸
			options.inSampleSize = 1;
			// 设置 inJustDecodeBounds 来实现位图声明而不用分配存储空间
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
			int width = S_MAX_IMGWIDTH;
			int height = S_MAX_IMGHEIGHT;
			// Explicit Options replace both defaults; their fields already start from the static
			// defaults at construction.
			if (opts != null) {
				width = opts.maxWidth;
				height = opts.maxHeight;
			}
			// 通过比原始大小大的倍数设置 inSampleSize
			options.inSampleSize = calculateInSampleSize(options, width, height);
			// Set inJustDecodeBounds to false
			// to decode the sampled image
			options.inJustDecodeBounds = false;
			options.inDither = false;
			// 接受解码的图像
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// 尝试实现位图
			try {
				Bitmap sampledSrcBitmap = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, options);
				if (sampledSrcBitmap != null) {
					if ((opts != null) && (opts.imageFilter != null)) {
						// The filter's result replaces the decoded bitmap in the cache; a null
						// return makes LruCache.put throw NullPointerException.
						sampledSrcBitmap = opts.imageFilter.doFilter(sampledSrcBitmap);
					}
					mMemoryCache.put(url, sampledSrcBitmap);
					blResult = true;
				} else {
					blResult = false;
				}

			} catch (OutOfMemoryError err) {
				blResult = false;
			}
		}

		return blResult;
	}

	/**
	 * 异步任务线程，用于写入磁盘
	 */
	class WriteImageTask extends AsyncTask<byte[], Integer, Boolean> {

		private String mImagePath = null;

		public WriteImageTask(String imgPathName) {
			mImagePath = imgPathName;
		}

		/**
		 * Creates the file if needed and overwrites it with the given bytes; the result is true
		 * whether or not the write succeeded, and none of the callbacks act on it.
		 */
		@Override
		protected Boolean doInBackground(byte[]... params) {
			FileOutputStream fos = null;
			File file = new File(mImagePath);
			byte[] imgData = params[0];
			if (imgData != null) {
				try {
					if (!file.exists()) {
						file.createNewFile();
					}
					fos = new FileOutputStream(file);
					fos.write(imgData);
					fos.flush();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
					}
				}
			}

			return true;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {

		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

		@Override
		protected void onCancelled(Boolean result) {

		}

		@Override
		protected void onCancelled() {

		}

		@Override
		protected void onPreExecute() {
		}
	}

	/**
	 * 读取存储卡上的图像的异步任务线程
	 */
	class ReadImageTask extends AsyncTask<String, Integer, byte[]> {

		private String mImageUrl = null;
		private ImageView mIvImage = null;
		private int mDefaultResId = 0;
		private Options mOptions = null;

		public ReadImageTask(ImageView iv, String imgUrl, int defaultResId, Options options) {
			mIvImage = iv;
			mImageUrl = imgUrl;
			mDefaultResId = defaultResId;
			mOptions = options;
		}

		/**
		 * Reads the whole cached file for the URL and decodes it into memory via saveBitmap before
		 * returning, so onPostExecute can take the bitmap from the cache. A missing file, zero
		 * available bytes or a read error yields null, which sends the request to the network.
		 */
		@Override
		protected byte[] doInBackground(String... params) {
			byte[] dataresult = null;
			int length = 0;
			String imgPath = getImagePath(mImageUrl);
			FileInputStream fis = null;
			ByteArrayOutputStream baos = null;
			try {
				File file = new File(imgPath);
				if (file.exists()) {
					// File is existing
					fis = new FileInputStream(file);
					length = fis.available();

					if (length > 0) {
						// Got bitmap length greater than 0
						// Read the bytes from inputstream
						byte[] buffer = new byte[1024];
						int len = 0;
						baos = new ByteArrayOutputStream();
						publishProgress(0, length);
						while ((len = fis.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
							publishProgress(baos.size(), length);
						}
						dataresult = baos.toByteArray();
					} else {
						dataresult = null;
					}
				} else {
					// File not found
					dataresult = null;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				dataresult = null;
			} catch (IOException e) {
				e.printStackTrace();
				dataresult = null;
			} catch (OutOfMemoryError memoryErr) {
				memoryErr.printStackTrace();
				dataresult = null;
			} finally {
				try {
					if (fis != null) {
						fis.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			// Also called when dataresult is null; saveBitmap then returns false without touching
			// the cache.
			saveBitmap(mImageUrl, dataresult, mOptions);

			return dataresult;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int completed = values[0];
			int total = values[1];
		}

		@Override
		protected void onPostExecute(byte[] result) {
			String imgPath = getImagePath(mImageUrl);
			if (result != null) {

				// On failure the URL stays in mLstImgUrls: DownloadImageTask's onPreExecute finds
				// it present and its onPostExecute removes it, so the URL stays marked busy across
				// both tasks.
				mLstImgUrls.remove(mImageUrl);
				// Get Image From Memory
				showBitmap(mIvImage, mImageUrl, mDefaultResId);

				// Rewrites the file with the bytes just read from it.
				new WriteImageTask(imgPath).execute(result);
			} else {
				// Get image from network
				new DownloadImageTask(mIvImage, mImageUrl, mDefaultResId, mOptions).execute();
			}
		}

		@Override
		protected void onCancelled(byte[] result) {
			// Cancellation frees the URL so a later loadToImageView call can start a new task for
			// it.
			mLstImgUrls.remove(mImageUrl);
		}

		@Override
		protected void onCancelled() {
			mLstImgUrls.remove(mImageUrl);
		}

		@Override
		protected void onPreExecute() {

			if (!mLstImgUrls.contains(mImageUrl)) {
				mLstImgUrls.add(mImageUrl);
			}
			mIvImage.setImageResource(mDefaultResId);
		}
	}

	/**
	 * 从网络上获取图片的线程
	 */
	class DownloadImageTask extends AsyncTask<String, Integer, byte[]> {

		private ImageView mIvImage = null;
		private String mImageUrl = null;
		private int mDefaultResId = 0;
		private Options mOptions = null;

		public DownloadImageTask(ImageView iv, String imageUrl, int defaultResId, Options options) {
			mIvImage = iv;
			mImageUrl = imageUrl;
			mDefaultResId = defaultResId;
			mOptions = options;
		}

		/**
		 * Fetches the URL with a plain GET, 5-second connect and read timeouts, and accepts only
		 * HTTP 200. Any other status, a declared length of 0, an exception or OutOfMemoryError
		 * leaves the result null. Like ReadImageTask, it decodes into memory before returning.
		 */
		@Override
		protected byte[] doInBackground(String... params) {
			byte[] bitmapData = null;
			InputStream is = null;
			ByteArrayOutputStream baos = null;

			try {

				// Get image from network
				URL url = new URL(mImageUrl);
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				con.setConnectTimeout(5000);
				con.setReadTimeout(5000);
				con.setRequestMethod("GET");
				con.setDoInput(true);

				// Get the inputstream of the image
				int code = con.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					is = con.getInputStream();
					int length = con.getContentLength();
					// A response with no Content-Length reports -1 and is read to the end of
					// the stream.
					if (length != 0) {
						baos = new ByteArrayOutputStream();
						byte[] buffer = new byte[1024];
						int len = 0;
						publishProgress(0, length);
						while ((len = is.read(buffer)) != -1) {
							baos.write(buffer, 0, len);
							publishProgress(baos.size(), length);
						}
						bitmapData = baos.toByteArray();
					} else {
						bitmapData = null;
					}
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
				bitmapData = null;
			} catch (ProtocolException e) {
				e.printStackTrace();
				bitmapData = null;
			} catch (IOException e) {
				e.printStackTrace();
				bitmapData = null;
			} catch (OutOfMemoryError oome) {
				oome.printStackTrace();
				bitmapData = null;
			} finally {
				try {
					if (is != null) {
						is.close();
					}
					if (baos != null) {
						baos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			saveBitmap(mImageUrl, bitmapData, mOptions);

			return bitmapData;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			int completed = values[0];
			int total = values[1];
			// total is -1 when no Content-Length was sent, so listeners must handle an unknown
			// total.
			if ((mOptions != null) && (mOptions.imageDownloader != null)) {
				mOptions.imageDownloader.onDownloading(completed, total);
			}
		}

		@Override
		protected void onPostExecute(byte[] result) {

			// Removed before the result is checked, so after a failed download the next
			// loadToImageView for this URL tries again.
			mLstImgUrls.remove(mImageUrl);
			if (result != null) {
				// Download Image Successful!
				String reImgPath = getImagePath(mImageUrl);
				// Get Image From from the memory
				showBitmap(mIvImage, mImageUrl, mDefaultResId);

				new WriteImageTask(reImgPath).execute(result);
			}
			// The listener is told on both outcomes: it gets the raw fetched bytes, even when they
			// failed to decode, or null when nothing was fetched.
			if ((mOptions != null) && (mOptions.imageDownloader != null)) {
				mOptions.imageDownloader.onDownloadFinished(result);
			}
		}

		@Override
		protected void onCancelled(byte[] result) {
			mLstImgUrls.remove(mImageUrl);
		}

		@Override
		protected void onCancelled() {
			mLstImgUrls.remove(mImageUrl);
		}

		@Override
		protected void onPreExecute() {

			if (!mLstImgUrls.contains(mImageUrl)) {
				mLstImgUrls.add(mImageUrl);
			}

			// Shows the default only if the view still wants this URL, so a view reused for
			// another image is not blanked.
			if (mImageUrl.equals(mViewUrls.get(mIvImage))) {
				mIvImage.setImageResource(mDefaultResId);
			}
			if ((mOptions != null) && (mOptions.imageDownloader != null)) {
				mOptions.imageDownloader.onDownloadStarted();
			}
		}
	}

	/**
	 * Per-request settings: downsampling bounds, a filter applied after decoding and before
	 * caching, and a listener that is called from DownloadImageTask's main-thread callbacks only,
	 * not for memory or disk hits. Only the Options of the request that starts a task are used; a
	 * request for a URL already in flight starts no task, so its Options are ignored.
	 */
	public static class Options {

		// 限制显示图片的最大宽度
		public int maxWidth = S_MAX_IMGWIDTH;

		// 限制显示图片的最大高度
		public int maxHeight = S_MAX_IMGHEIGHT;

		// 图像滤镜类
		public ImageFilter imageFilter = null;

		// 图像下载器接口
		public ImageDownloader imageDownloader = null;

		// 图片滤镜接口
		public interface ImageFilter {

			/**
			 * Receives the downsampled bitmap and returns the one to cache and display.
			 */
			Bitmap doFilter(Bitmap bitmap);
		}

		// 图片下载接口
		public interface ImageDownloader {

			// 下载完毕
			void onDownloadFinished(byte[] pngData);

			// 下载中
			void onDownloading(int current, int total);

			// 开始下载
			void onDownloadStarted();
		}
	}
}
