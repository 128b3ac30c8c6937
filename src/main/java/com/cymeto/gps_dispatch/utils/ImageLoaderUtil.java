/*
 * Loads images named by a URI string into ImageViews off the main thread, shrinking them to a
 * target width, optionally turning them upright from their EXIF orientation and setting the view's
 * height to match the picture's aspect ratio. Results are cached in a memory LRU keyed by URI and,
 * optionally, as JPEG files in the app cache directory. setAsyncBitmapFromSD records the view's
 * newest URI in mViewUriPairs and calls loadBitmapFromSD, which tries memory, then a cached
 * thumbnail, then loadNewSDImage, which reads the bounds and hands off to asynGetBitmap to decode,
 * rotate, deliver and store. Every background step and follow-up compares its own URI with the
 * view's current entry and drops its work on a mismatch, so a reused view only ever shows its
 * latest request.
 */
package com.cymeto.gps_dispatch.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.util.LruCache;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 
 * 功能描述： 1.每个ImgLoader负责一个地方的图片加载和压缩，不负责统一场合加载和压缩的不同图片
 *         2.每个ImgLoader负责加载自己的图片。 3.获得一个ImgLoaderUtil之后，可以通过ViewUriPairs的方式，加载到"任意的"View。
 *         4.默认加载失败的图片是在约定的drawable目录下的。
 */
public class ImageLoaderUtil {

	/**
	 * The only implementation is in setAsyncBitmapFromSD, where it posts the bitmap onto the view
	 * it was requested for.
	 */
	private interface ImageCallback {
		void imageLoaded(Bitmap imageBitmap, ImageView imageView, String imageUrl);
	}

	/**
	 * Keys are URI strings and sizes are in bytes, so the budget is one eighth of the heap. The
	 * only put is in asynGetBitmap's store task, so entries appear only when isStoreDiskThumbnail
	 * is true.
	 */
	private LruCache<String, Bitmap> mLruCache;// 内存缓存

	/**
	 * A null URI is stored as "" because ConcurrentHashMap rejects null values. Each stage
	 * compares its own URI against this entry to decide whether it is stale.
	 */
	private ConcurrentHashMap<ImageView, String> mViewUriPairs = new ConcurrentHashMap<>();// 字段负责一个ImageLoaderUtil实例对应多个不同ImageView的情况，也就是一对多，这是为了ListView等有复用view的情况设计。用于统一控制需要异步加载图片的View

	/**
	 * Used when the constructor gets a holderResourceId that is zero or negative.
	 */
	private int PLACE_HOLDER = R.drawable.img_placeholder;// 默认占位图

	/**
	 * When true, loadBitmapFromSD returns mDefbitmap as an immediate result while the asynchronous
	 * load continues.
	 */
	private boolean mUsePlaceHolder = false;// holder都是本地图片，无需异步加载。
	/**
	 * Decoded once in the constructor and also returned when a decode fails. Identity checks
	 * against it keep the placeholder out of both caches and out of view resizing.
	 */
	private Bitmap mDefbitmap;
	private Context mContext;

	/**
	 * 构造方法。 加载holder即占位图(从drawable中读出holder图片放入内存)，缺省也没事。
	 * 
	 * @param c
	 * @param holderResourceId
	 */
	public ImageLoaderUtil(Context c, int holderResourceId) {
		this.mContext = c;
		mDefbitmap = BitmapFactory.decodeResource(mContext.getResources(),
				holderResourceId > 0 ? holderResourceId : PLACE_HOLDER);

		// For example, a 256 MB heap limit gives a 32 MB budget, cast to int bytes.
		long lruMaxSize = Runtime.getRuntime().maxMemory() / 8;

		mLruCache = new LruCache<String, Bitmap>((int) lruMaxSize) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Counts bytes so the unit matches the budget computed above.
				return value.getByteCount();
			}

		};
	}

	public ImageLoaderUtil(Context c) {
		// 0 is not positive, so the default placeholder is used.
		this(c, 0);

	}

	/**
	 * 多线程读sd卡的方法
	 * 
	 * @param uri
	 * @param imageView
	 * @param imageViewWidth
	 * @param loadCompleteCallback
	 * @return Bitmap 可能null，调用方负责进一步校验Bitmap
	 */
	private Bitmap loadBitmapFromSD(final String uri, final ImageView imageView, final int imageViewWidth,
			final boolean isResizeImageView, final boolean isAutoRotate, final boolean isStoreDiskThumbnail,
			final ImageCallback loadCompleteCallback) {
		// Returns a bitmap only for a memory hit, or the placeholder when mUsePlaceHolder is set;
		// any other result arrives later through loadCompleteCallback.
		Bitmap resultBitmap = null;
		// The caller has already mapped the view to "", so returning null leaves the view empty.
		if (uri == null) {
			return null;
		}
		// A memory hit is returned synchronously and no task starts; the caller then sets the
		// bitmap and resizes the view itself.
		if (mLruCache.get(uri) != null) {
			resultBitmap = mLruCache.get(uri);
			if (resultBitmap != null) {
				L.i("ImgLoaderUtil", "从LRU中取出");
				return resultBitmap;
			}
		}
		if (isStoreDiskThumbnail) {
			final Context context = imageView.getContext();
			ImageLoadMultiTask<Void, Void, Bitmap> task = new ImageLoadMultiTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... params) {
					Bitmap result = null;
					// The name must match storeThumbnail's naming: the cache directory plus the
					// last path segment of uri.
					File mThumbnailFile = new File(
							context.getCacheDir().getAbsolutePath().concat("/" + new File(uri).getName()));
					if (mThumbnailFile.exists()) {
						// Files of 1000 bytes or less are treated as absent, and the load falls
						// through to a full decode in onPostExecute.
						if (mThumbnailFile.length() > 1000) {
							// Checking before decoding avoids spending work on a view that has
							// already been given another URI.
							String lastUri = mViewUriPairs.get(imageView);
							if (!uri.equals(lastUri)) {
								L.i("ImgLoaderUtil", "缓存的图片" + lastUri + "已过时");
							} else {
								L.i("ImgLoaderUtil", "从缓存目录中取出缩略图" + mThumbnailFile.getAbsolutePath());
								try {
									ContentResolver contentResolver = context.getContentResolver();
									BitmapFactory.Options opts = new BitmapFactory.Options();
									opts.inDither = false;
									// A null config lets the decoder pick the format closest to
									// the stored image.
									opts.inPreferredConfig = null;// 最接近、最大程度保留原图质量
									InputStream in = contentResolver.openInputStream(Uri.fromFile(mThumbnailFile));
									try {
										result = BitmapFactory.decodeStream(in, null, opts);
									} finally {
										closeQuietly(in);
									}
								} catch (OutOfMemoryError e) {
									L.i("ImgLoaderUtil", "加载缓存缩略图出现oom" + mThumbnailFile.getAbsolutePath());
								} catch (FileNotFoundException e) {
									e.printStackTrace();
									L.i("ImgLoaderUtil", "加载缓存缩略图未找到" + mThumbnailFile.getAbsolutePath());
								}
							}
						}
					}
					return result;
				}

				@Override
				protected void onPostExecute(Bitmap result) {
					super.onPostExecute(result);
					String lastUri = mViewUriPairs.get(imageView);
					if (!uri.equals(lastUri)) {
						L.i("ImgLoaderUtil", "缓存的图片" + lastUri + "已过时");
						return;
					}
					if (result != null && loadCompleteCallback != null) {
						ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
						if (isResizeImageView && layoutParams != null && imageViewWidth > 0) {
							// Example: a 400x300 thumbnail with imageViewWidth 200 gives a height
							// of 300*200/400 = 150.
							layoutParams.height = result.getHeight() * imageViewWidth / result.getWidth();
							imageView.setLayoutParams(layoutParams);
						}
						loadCompleteCallback.imageLoaded(result, imageView, uri);
						return;
					}

					// Reached when the thumbnail is missing, too small, failed to decode, or no
					// callback was given; the image is then loaded from the source URI.
					loadNewSDImage(uri, imageView, imageViewWidth, isResizeImageView, isAutoRotate, isStoreDiskThumbnail, loadCompleteCallback);
				};
			};
			task.executeDependSDK();
			// The thumbnail task runs asynchronously, so without the placeholder flag the result
			// here stays null.
			if (mUsePlaceHolder) {
				resultBitmap = mDefbitmap;
			}
		} else {
			// With no disk thumbnail requested, the full load starts straight away.
			loadNewSDImage(uri, imageView, imageViewWidth, isResizeImageView, isAutoRotate, isStoreDiskThumbnail, loadCompleteCallback);
			
			if (mUsePlaceHolder) {
				resultBitmap = mDefbitmap;
			}
			
		}
		return resultBitmap;
	}


	public void loadNewSDImage(final String uri, final ImageView imageView, final int imageViewWidth,
			final boolean isResizeImageView, final boolean isAutoRotate, final boolean isStoreDiskThumbnail,
			final ImageCallback loadCompleteCallback) {
		new ImageLoadMultiTask<Void, Void, BitmapFactory.Options>() {

			@Override
			protected BitmapFactory.Options doInBackground(Void... params) {
				BitmapFactory.Options catchedOptions = null;
				// Holds the source width and height read from the bounds pass.
				int[] res = { 0, 0 };
				String lastUrl = mViewUriPairs.get(imageView);
				if (!uri.equals(lastUrl)) {
					L.i("ImgLoaderUtil", "最新加载的原图已过时0");
					return null;
				}
				catchedOptions = new BitmapFactory.Options();
				// This first pass reads only outWidth and outHeight and allocates no pixels.
				catchedOptions.inJustDecodeBounds = true;

				ContentResolver contentResolver = mContext.getContentResolver();
				InputStream in = null;
				try {
					in = contentResolver.openInputStream(Uri.parse(uri));
					BitmapFactory.decodeStream(in, null, catchedOptions);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					closeQuietly(in);
				}
				// Checked again after the I/O, because the view may have been reassigned during
				// the read.
				lastUrl = mViewUriPairs.get(imageView);
				if (!uri.equals(lastUrl)) {
					L.i("ImgLoaderUtil", "这个原图已过时1");
					return null;
				}
				res[0] = catchedOptions.outWidth;
				res[1] = catchedOptions.outHeight;
				L.i("ImgLoaderUtil", "原图的分辨率是" + res[0] + "  " + res[1]);
				L.i("ImgLoaderUtil", "目标宽度是" + imageViewWidth);

				// The width stays below 1 when the bounds could not be read, for example when the
				// file is missing or not an image. Returning null then ends the chain with nothing
				// shown.
				if (res[0] < 1) {
					return null;
				}

				int reqHeight = 0;
				// Example: a 3000x2000 source with target width 600 gives reqHeight 400. A target
				// of 0 or less keeps the full size, which gives a sample size of 1.
				int reqWidth = imageViewWidth > 0 ? imageViewWidth : catchedOptions.outWidth;
				reqHeight = reqWidth * catchedOptions.outHeight / catchedOptions.outWidth;
				catchedOptions.inSampleSize = calculateInSampleSize(catchedOptions, reqWidth, reqHeight);
				catchedOptions.inPurgeable = true;
				catchedOptions.inJustDecodeBounds = false;
				catchedOptions.inPreferredConfig = Bitmap.Config.RGB_565;
				return catchedOptions;
			}

			@Override
			protected void onPostExecute(BitmapFactory.Options result) {

				super.onPostExecute(result);
				String lastUrl = mViewUriPairs.get(imageView);
				if (!uri.equals(lastUrl)) {
					L.i("ImgLoaderUtil", "这个原图已过时2");
					return;
				}
				// A null result (stale or unreadable) ends the chain without calling the callback.
				if (result != null) {
					asynGetBitmap(result, uri, imageView, imageViewWidth, isResizeImageView, isAutoRotate,
							isStoreDiskThumbnail, loadCompleteCallback);
				}
			};

		}.executeDependSDK();

	}

	/**
	 * 计算采样压缩比
	 * 
	 * @param options
	 * @param reqWidth
	 * @param reqHeight
	 * @return 宽高压缩比中较大的一个，不需要压缩时为1
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Example: 3000x2000 against 600x400 gives ratios of 5 and 5, so 5. BitmapFactory rounds
		// inSampleSize down to a power of two, so the decode is 750x500.
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		// Math.round means small excesses do not shrink the image: 840 wide against 600 is a ratio
		// of 1.4, which rounds to 1.
		if (height > reqHeight || width > reqWidth) {
			// 分别计算宽和高的压缩比
			final int heightRatio = Math.round((float) height / (float) reqHeight);
			final int widthRatio = Math.round((float) width / (float) reqWidth);

			// 选择宽和高中最大的压缩比作为InSampleSize的值
			inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * 开启多线程取原图
	 * 
	 * @param catchedOptions
	 * @param uri
	 * @param imageView
	 * @param imageViewWidth
	 * @param imageCallback
	 */
	private void asynGetBitmap(final BitmapFactory.Options catchedOptions, final String uri, final ImageView imageView,
			final int imageViewWidth, final boolean isResizeImageView, final boolean isAutoRotate,
			final boolean isStoreThumbnail, final ImageCallback imageCallback) {

		// Runs before the decode task starts, so the view takes its final height from the bounds
		// alone.
		if (isResizeImageView) {
			if (imageViewWidth > 0) {
				int viewHeight = 0;
				// Uri.getPath turns a file: URI into a filesystem path that ExifInterface can
				// open.
				int angle = readPictureDegree(Uri.parse(uri).getPath());
				if (isAutoRotate) {
					// At 90 or 270 degrees the image will display with its sides swapped. Example:
					// a 4000x3000 source turned 90 degrees at width 300 gets a height of
					// 300*4000/3000 = 400.
					if (angle == 90 || angle == 270) {
						viewHeight = imageViewWidth * catchedOptions.outWidth / catchedOptions.outHeight;
					} else {
						viewHeight = imageViewWidth * catchedOptions.outHeight / catchedOptions.outWidth;
					}
				} else {
					viewHeight = imageViewWidth * catchedOptions.outHeight / catchedOptions.outWidth;
				}
				L.i("ImgLoaderUtil", "准备重设高度" + viewHeight);

				ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
				if (layoutParams != null) {
					layoutParams.height = viewHeight;
					imageView.setLayoutParams(layoutParams);
				}
			}
		}

		ImageLoadMultiTask<Void, Void, Bitmap> task = new ImageLoadMultiTask<Void, Void, Bitmap>() {

			@Override
			protected Bitmap doInBackground(Void... params) {
				Bitmap resultBitmap = null;
				String lastUrl = mViewUriPairs.get(imageView);
				if (!uri.equals(lastUrl)) {
					L.i("ImgLoaderUtil", "这个图片已过时3");
					return null;
				}

				// Decodes with the sampled options from loadNewSDImage and returns null on
				// failure.
				resultBitmap = getBitmapFromFile(uri, catchedOptions, mContext);
				if (isAutoRotate) {
					int roateAngleTemp = readPictureDegree(Uri.parse(uri).getPath());
					if (roateAngleTemp != 0) {
						// Passes true so the unrotated decode is recycled once the rotated copy
						// exists.
						resultBitmap = rotateBitmap(resultBitmap, roateAngleTemp, true);
					}
				}

				if (resultBitmap == null) {
					// Falling back to the placeholder means the callback still gets a bitmap; the
					// identity check below keeps it from being cached.
					resultBitmap = mDefbitmap;
				}

				return resultBitmap;
			}

			@Override
			protected void onPostExecute(final Bitmap result) {

				super.onPostExecute(result);
				String lastUrl = mViewUriPairs.get(imageView);
				if (!uri.equals(lastUrl)) {
					L.i("ImgLoaderUtil", "这个图片已经过时了5");
					return;
				}

				if (result != null) {
					imageCallback.imageLoaded(result, imageView, uri);
					final Context context = imageView.getContext();
					// Only a real decoded image is written to memory and disk.
					if (isStoreThumbnail && result != mDefbitmap) {

						ImageLoadMultiTask<Void, Void, Void> storeTask = new ImageLoadMultiTask<Void, Void, Void>() {

							@Override
							protected Void doInBackground(Void... params) {
								if (mLruCache.get(uri) == null) {
									// android.util.LruCache synchronizes its own operations, so
									// the put can run on this task's thread.
									mLruCache.put(uri, result);
								}
								// Writes the sampled and rotated bitmap; storeThumbnail does
								// nothing if the file already exists.
								storeThumbnail(context, new File(uri).getName(), result);
								return null;
							}

							@Override
							protected void onPostExecute(Void t) {
								super.onPostExecute(t);
								L.i("ImgLoaderUtil", "已存储" + uri + "到内存和SD卡");
							};

						};

						storeTask.executeDependSDK();
					}
				}

			};

		};

		task.executeDependSDK();

	}

	/**
	 * 
	 * @param uri
	 * @param bitmapFactoryOptions
	 * @param context
	 * @return 解码失败时为null
	 */
	private static Bitmap getBitmapFromFile(String uri, BitmapFactory.Options bitmapFactoryOptions, Context context) {
		Bitmap result = null;
		// URIs shorter than 4 characters and null options throw instead of returning null.
		if (uri == null || uri.length() < 4) {
			throw new IllegalArgumentException("uri err:" + uri);
		}
		if (bitmapFactoryOptions == null) {
			throw new IllegalArgumentException("options null");
		}

		try {
			ContentResolver contentResolver = context.getContentResolver();
			bitmapFactoryOptions.inDither = false;
			// These settings override the dither flag and RGB_565 config set in loadNewSDImage, so
			// the decode uses the source's closest format.
			bitmapFactoryOptions.inPreferredConfig = null;// 最接近、最大程度保留原图质量
			InputStream in = contentResolver.openInputStream(Uri.parse(uri));
			try {
				result = BitmapFactory.decodeStream(in, null, bitmapFactoryOptions);
			} finally {
				closeQuietly(in);
			}

		}  catch (OutOfMemoryError e) {
			L.i("ImgLoaderUtil,获取原图片OOM了",e.getMessage());
		}catch (Exception e) {
			L.i("ImgLoaderUtil,获取原图出现异常",e.getMessage());
		} 
		return result;
	}

	/**
	 * Swallows close errors so a failed close cannot mask an already decoded result.
	 */
	private static void closeQuietly(InputStream in) {
		if (in != null) {
			try {
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 读取图片EXIF中的旋转角度
	 * 
	 * @param path
	 * @return
	 */
	public static int readPictureDegree(String path) {
		// Only the three pure rotations give a non-zero angle; mirrored orientations, missing tags
		// and unreadable files give 0.
		int degree = 0;
		try {
			ExifInterface exifInterface = new ExifInterface(path);
			int attributeInt = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (attributeInt) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			}

		} catch (IOException e) {
			L.i("ImgLoaderUtil,获取图片旋转角度出现异常",e.getMessage());
			return degree;
		}
		L.i("ImgLoaderUtil", "本张图片的旋转角度是" + path + "   角度是" + degree);
		return degree;
	}

	/**
	 * 旋转bitmap
	 * 
	 * @param origin
	 * @param alpha
	 * @param destroySource
	 * @return
	 */
	public static Bitmap rotateBitmap(Bitmap origin, int alpha, boolean destroySource) {
		if (origin == null) {
			return null;
		}
		L.i("ImgLoaderUtil", "准备旋转bitmap，   宽度是" + origin.getWidth() + "   高度是" + origin.getHeight() + "   角度是"
				+ alpha);
		Bitmap targetBitmap = origin;
		try {
			int width = targetBitmap.getWidth();
			int height = targetBitmap.getHeight();
			Matrix matrix = new Matrix();
			// Rotating about the centre with filtering; createBitmap sizes the result to the
			// rotated bounds, so 90 or 270 degrees swaps the width and height.
			matrix.setRotate(alpha, width / 2, height / 2);
			Bitmap newBM = Bitmap.createBitmap(targetBitmap, 0, 0, width, height, matrix, true);
			// The recycle happens only after createBitmap succeeds, so on an exception or OOM the
			// original is returned intact.
			if (destroySource) {
				targetBitmap.recycle();
				System.gc();
			}
			targetBitmap = newBM;

		} catch (Exception e) {
			e.printStackTrace();
			L.i("ImgLoaderUtil,旋转bitmap出现异常",e.getMessage());
			return targetBitmap;
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			L.i("ImgLoaderUtil,旋转bitmap出现oom异常",e.getMessage());
		}
		
		return targetBitmap;
	}

	/**
	 * 
	 * @param uri
	 * @param imageView
	 * @param imageViewWidth
	 * @param isResizeImageView
	 * @param isAutoRotate
	 * @param isStoreDiskThumbnail
	 */
	public void setAsyncBitmapFromSD(final String uri, final ImageView imageView, final int imageViewWidth,
			final boolean isResizeImageView, final boolean isAutoRotate, final boolean isStoreDiskThumbnail) {
		// Registering the URI first makes any earlier tasks for this view see a mismatch and stop.
		if (uri != null) {
			mViewUriPairs.put(imageView, uri);
		} else {
			mViewUriPairs.put(imageView, "");
		}
		// Clears the previous image so a reused view does not show stale content while loading.
		imageView.setImageDrawable(null);

		Bitmap cacheBitmap = loadBitmapFromSD(uri, imageView, imageViewWidth, isResizeImageView, isAutoRotate,
				isStoreDiskThumbnail, new ImageCallback() {

					@Override
					public void imageLoaded(final Bitmap imageBitmap, final ImageView imageView, final String imageUrl) {
						L.i("ImgLoaderUtil", "加载" + uri + "成功," + "宽" + imageBitmap.getWidth() + "高"
								+ imageBitmap.getHeight());
						// Posts to the view's message queue so the assignment runs on the view's
						// thread.
						imageView.post(new Runnable() {

							@Override
							public void run() {
								imageView.setImageBitmap(imageBitmap);
							}
						});
					}
				});

		// A non-null value here is only a memory-cache hit or the placeholder; asynchronous
		// results come through the callback.
		if (cacheBitmap != null) {
			imageView.setImageBitmap(cacheBitmap);
			L.i("ImgLoaderUtil", "缓存的bitmap是" + cacheBitmap.getWidth() + "   ::" + cacheBitmap.getHeight());
			ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
			int reqWidth = imageViewWidth;
			if (isResizeImageView && (layoutParams != null) && (reqWidth > 0) && (cacheBitmap != mDefbitmap)) {
				// Example: a cached 400x300 bitmap at width 200 gets a height of 150. The
				// placeholder is excluded so it never sets the height.
				int viewHeight = cacheBitmap.getHeight() * reqWidth / cacheBitmap.getWidth();
				L.i("ImgLoaderUtil", "准备重设高度" + viewHeight);

				layoutParams.height = viewHeight;
				imageView.setLayoutParams(layoutParams);

			}
		}else{
				L.i("ImgLoaderUtil", "Lru缓存的bitmap为空");

		}
	}

	/**
	 * 把缩略图以JPEG格式存入缓存目录，文件已存在时不再写入
	 * 
	 * @param context
	 * @param mThumbnailName
	 * @param bitmap
	 * @return
	 */
	public static boolean storeThumbnail(Context context, String mThumbnailName, Bitmap bitmap) {
		boolean result = false;
		if (bitmap != null) {
			File mThumbnailFile = new File(
					context.getCacheDir().getAbsolutePath().concat("/" + mThumbnailName));
			// An existing file counts as success and is not rewritten, so it keeps its first
			// contents until the cache directory is cleared.
			if (mThumbnailFile.exists() == false) {
				try {
					// If the file cannot be created the method returns false.
					mThumbnailFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return result;
				}
				L.i("ImgLoaderUtil", "准备存储缩略图");
				OutputStream fOut = null;
				try {
					fOut = new FileOutputStream(mThumbnailFile);
					// Quality 100 JPEG; any alpha channel is dropped.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
					result = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} finally {
					if (fOut != null) {
						try {
							fOut.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

			} else {
				result = true;
			}
		}
		return result;
	}

}
