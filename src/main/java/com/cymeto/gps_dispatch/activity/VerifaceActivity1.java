/*
 * Runs a face photo capture and upload screen on the front camera. The take-photo button checks
 * permissions, opens the camera, sizes a preview view and starts the preview. The shutter decodes
 * the JPEG, rotates and mirrors it, shows it as the preview background and saves it as the only
 * file in the app's external files directory. The upload button posts that file with user, session
 * and location fields, reporting progress through MyHandler, and then shows the server's verdict
 * in a dialog. The captured image lives in bmp and imageFilePath until reset() clears them.
 * reset() and the shutter both assume openCamera() has already created mCameraManager.
 */
package com.cymeto.gps_dispatch.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.camera.CameraManager;
import com.cymeto.gps_dispatch.camera.CameraSurfaceView;
import com.cymeto.gps_dispatch.camera.CameraUtils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.H;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class VerifaceActivity1 extends Activity implements View.OnClickListener {

	private App app;
	private FrameLayout camera_preview;
	private ImageView takePhoto, uploadPhoto, cancel;
	private CameraManager mCameraManager;
	private CameraSurfaceView cameraSurfaceView;
	/**
	 * Per-app external files directory; saveBitmap and reset empty it, so at most the latest
	 * capture is kept there.
	 */
	private File SAVE_DIR;
	/**
	 * Last captured, rotated and mirrored frame; null until a picture is taken and again after
	 * reset().
	 */
	private Bitmap bmp;
	private Context mContext;
	private LinearLayout ll_operate;
	private Button takePhoto1, uploadPhoto1;
	/**
	 * Path of the saved capture; the upload takes its file name without the extension as the
	 * txt_time field.
	 */
	private String imageFilePath;
	private static final String TAG = "VerifaceActivity";
	/**
	 * Upload percentage written by the upload listener and read by MyHandler; it is set back to 0
	 * once 100 is reached.
	 */
	private int progress;
	private ProgressDialog progressDialog;
	private WaveLoadingView waveLoadingView;
	private MyHandler ctrHandler = new MyHandler(this);

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_veriface1);
		app = App.get();
		mContext = this;
		SAVE_DIR = getExternalFilesDir(null);
		camera_preview = (FrameLayout) findViewById(R.id.av_sfv_preview);
		takePhoto = (ImageView) findViewById(R.id.av_iv_takephoto);
		uploadPhoto = (ImageView) findViewById(R.id.av_iv_uploadphoto);
		cancel = (ImageView) findViewById(R.id.av_iv_cancel);

		ll_operate = (LinearLayout) findViewById(R.id.av_ll_operate);
		takePhoto1 = (Button) findViewById(R.id.av_bt_takephoto1);
		uploadPhoto1 = (Button) findViewById(R.id.av_bt_uploadphoto1);

		cancel.setOnClickListener(this);
		uploadPhoto.setOnClickListener(this);
		takePhoto.setOnClickListener(this);
		uploadPhoto1.setOnClickListener(this);
		takePhoto1.setOnClickListener(this);
		findViewById(R.id.av_ib_back).setOnClickListener(this);

		// The shutter stays hidden until openCameraAndStartPreview shows it.
		takePhoto.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		L.e(TAG, "onResume...");
	}

	@Override
	protected void onPause() {
		super.onPause();
		L.e(TAG, "onPause...");
		// The surface view exists only after relayout has run, so it may still be null here.
		if (cameraSurfaceView != null) {
			cameraSurfaceView.onPause();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mCameraManager != null) {
			mCameraManager.stopPreview();
			mCameraManager.closeCamera();
		}
	}

	/**
	 * Any earlier manager is stopped and closed before a new one is built, so repeated taps do not
	 * hold two open cameras; an IOException is only printed, leaving the manager unopened.
	 */
	private void openCamera() {
		if (mCameraManager != null) {
			mCameraManager.stopPreview();
			mCameraManager.closeCamera();
		}
		mCameraManager = new CameraManager(VerifaceActivity1.this);
		if (!mCameraManager.isOpen()) {
			try {
				mCameraManager.openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			L.i(TAG, "surfaceCreated: 相机已经被打开了");
		}

	}

	/**
	 * The preview size on screen is null when camera configuration failed, and then the user is
	 * told to retry and no surface view is added.
	 */
	private void relayout() {
		Point previewSizeOnScreen = mCameraManager.getConfigurationManager()
				.getPreviewSizeOnScreen();

		if (previewSizeOnScreen == null) {
			app.popNotify(app, "打开相机出现未知错误,请重试!", App.NOTIFY);
		} else {
			Point screentPoint = mCameraManager.getConfigurationManager().getScreenResolution();

			cameraSurfaceView = new CameraSurfaceView(VerifaceActivity1.this, mCameraManager);

			Point point = CameraUtils.calculateViewSize(previewSizeOnScreen, screentPoint);

			FrameLayout.LayoutParams layoutParams;
			// Cross-multiplication compares aspect ratios without division: a 1200x1600 preview in
			// a 1080x1800 container gives 1200*1800 = 2,160,000 > 1600*1080 = 1,728,000, so the
			// view keeps the preview width and fills the screen height; otherwise it fills the
			// screen width and keeps the preview height.
			if (point.x * camera_preview.getHeight() > point.y * camera_preview.getWidth()) {
				layoutParams = new FrameLayout.LayoutParams(point.x, getResources()
						.getDisplayMetrics().heightPixels);
			} else {
				layoutParams = new FrameLayout.LayoutParams(getResources().getDisplayMetrics().widthPixels,
						point.y);
			}
			layoutParams.gravity = Gravity.CENTER;
			cameraSurfaceView.setLayoutParams(layoutParams);
			// The surface view becomes child 0 of the container; MyHandler puts the wave view at
			// index 1 and reset() removes it from there.
			camera_preview.removeAllViews();
			camera_preview.addView(cameraSurfaceView);
		}

	}

	/**
	 * Writes the bitmap as a quality-100 JPEG and returns its path, or null if opening or writing
	 * the file throws.
	 */
	public String saveBitmap(Bitmap bitmap, File dir, String fileName) {

		// Clearing the directory first leaves the new capture as the only file in it.
		deleteAllFiles(dir);

		String saveImagePath = null;
		File savePath = new File(dir, fileName);

		try {
			FileOutputStream fos = new FileOutputStream(savePath);
			try {
				// The stream is flushed only when compress reports success, and the finally block
				// closes it either way.
				if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos)) {
					fos.flush();
				}
			} finally {
				fos.close();
			}
			Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			Uri uri = Uri.fromFile(savePath);
			intent.setData(uri);
			sendBroadcast(intent);// 这个广播的目的就是更新图库，发了这个广播进入相册就可以找到你保存的图片了

			// Reopens the written JPEG to store the file name in its EXIF file source tag.
			ExifInterface exifInterface = new ExifInterface(savePath.getAbsolutePath());
			exifInterface.setAttribute(ExifInterface.TAG_FILE_SOURCE, savePath.getName());
			exifInterface.saveAttributes();

			saveImagePath = savePath.getPath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return saveImagePath;
	}

	/**
	 * Deletes only the direct entries of the directory; a missing directory or a null argument is
	 * ignored.
	 */
	private void deleteAllFiles(File root) {
		if (root != null && root.exists()) {
			if (root.listFiles().length > 0) {
				File files[] = root.listFiles();
				for (File f : files) {
					f.delete();
				}
			}
		}
	}

	/**
	 * Checks four permissions in a fixed order and requests only the first one that is missing,
	 * returning false whenever it asked. Below API 23 it always returns true.
	 */
	private boolean askForPermission() {
		boolean isOK = true;
		if (Build.VERSION.SDK_INT >= 23) {
			if (app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.READ_EXTERNAL_STORAGE },
						C.REQUEST_CODE_VERIFACE);
				isOK = false;
			} else if (app
					.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
						C.REQUEST_CODE_VERIFACE);
				isOK = false;
			} else if (app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.CAMERA },
						C.REQUEST_CODE_VERIFACE);
				isOK = false;
			} else if (app
					.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE },
						C.REQUEST_CODE_VERIFACE);
				isOK = false;
			}

		}
		return isOK;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
			@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == C.REQUEST_CODE_VERIFACE) {
			// Only the first result is examined because each request carries a single permission.
			// On a grant, askForPermission is called again, so the chain moves to the next missing
			// permission until all four are held and the camera opens.
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (askForPermission()) {
					openCamera();
				}
			} else {

				new AlertDialog.Builder(mContext)
						.setCancelable(false)
						.setTitle("注意,不授权则APP可能无法正常使用!")
						.setPositiveButton("去开启", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {

								// Opens the settings app's details page for this package so the
								// user can grant permissions by hand.
								Intent intent = new Intent(
										"android.settings.APPLICATION_DETAILS_SETTINGS");
								String pkageName = "com.android.settings";
								String className = "com.android.settings.applications.InstalledAppDetails";

								intent.setComponent(new ComponentName(pkageName, className));
								intent.setData(Uri.parse("package:"
										+ VerifaceActivity1.this.getPackageName()));
								startActivity(intent);
							}
						}).setNegativeButton("我知道", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
					}
				}).show();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.av_iv_takephoto:

				// The shutter is disabled until the callback runs, so one capture cannot be
				// triggered twice.
				takePhoto.setEnabled(false);
				H.addAnimation(takePhoto);
				if (mCameraManager.getCamera() == null) {
					app.popNotify(app, "获取摄像头失败!", App.ALARM);
					takePhoto.setEnabled(true);
					return;
				}
				mCameraManager.getCamera()
						.takePicture(null, null, new Camera.PictureCallback() {
							@Override
							public void onPictureTaken(byte[] bytes, Camera camera) {

								// The preview is stopped so the captured frame stays on screen as
								// the background.
								mCameraManager.stopPreview();
								takePhoto.setVisibility(View.GONE);
								takePhoto.setEnabled(true);
								bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								// Decoded bitmaps can report a null config, so ARGB_8888 is used
								// as the fallback for the mutable copy.
								Bitmap.Config config = bmp.getConfig();
								if (config == null) {
									config = Bitmap.Config.ARGB_8888;
								}
								bmp = bmp.copy(config, true);
								// Rotation comes from the camera orientation found by the
								// configuration manager; createBitmap with filtering applies it.
								int degrees = mCameraManager.getConfigurationManager()
										.getmCameraOritation();
								Matrix m = new Matrix();
								m.setRotate(degrees, bmp.getWidth(), bmp.getHeight()); // 设置旋转角度
								bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
										m, true);

								 m = new Matrix();
								 /*翻转*/
								 m. setScale(-1,1);
								 m. postTranslate(bmp. getWidth(),0);

									bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(),
											m, true);
								camera_preview.setBackground(new BitmapDrawable(getResources(), bmp));

								// The file is named after the current time in C.TIME_FORMAT, and
								// the av_ll_apply panel with confirm and cancel is then shown.
								imageFilePath = saveBitmap(
										bmp,
										SAVE_DIR,
										new SimpleDateFormat(C.TIME_FORMAT).format(new Date()) + ".jpg");

								findViewById(R.id.av_ll_apply).setVisibility(View.VISIBLE);

							}
						});

				break;
			case R.id.av_iv_uploadphoto:
				// Confirming the capture returns to the panel with the take and upload buttons;
				// bmp and imageFilePath stay set for the upload.
				mCameraManager.stopPreview();
				ll_operate.setVisibility(View.VISIBLE);
				findViewById(R.id.av_ll_apply).setVisibility(View.GONE);
				break;
			case R.id.av_iv_cancel:
				reset();
				break;
			case R.id.av_bt_takephoto1:
				openCameraAndStartPreview();
				break;

			case R.id.av_bt_uploadphoto1:

				// Uploading needs a capture and a known location with a non-empty city.
				if (bmp != null && imageFilePath!= null) {
					if (app.getLocation() != null && !TextUtils.isEmpty(app.getLocation().getCity())) {
						Map<String, String> map = new HashMap<String, String>();
						map.put("txt_time",
								imageFilePath.substring(imageFilePath.lastIndexOf("/") + 1, imageFilePath.lastIndexOf(".")));
						map.put("userid", "" + app.getUser_2().getUser_id());
						map.put("server", app.getUser_2().getServer_ip());
						if (!TextUtils.isEmpty(app.getUser_2().getSession_id())) {
							map.put("session", app.getUser_2().getSession_id());
						} else {
							// With no session id, the value of app.getImie() is sent as the
							// session.
							map.put("session", app.getImie());
						}
						if (app.getLocation() != null) {
							map.put("lat", "" + app.getLocation().getLatitude() + "");
							map.put("lon", "" + app.getLocation().getLongitude() + "");
						}
						// The endpoint is the user's HTTP address cut at its last slash plus the
						// page path, so "a/b/c" becomes "a/b/page/CheckUploadImage.aspx".
						new UploadImgUtil(
								app.getUser_2().getHttp_address().substring(0,
										app.getUser_2().getHttp_address().lastIndexOf("/"))
										+ "/page/CheckUploadImage.aspx", map, new File(imageFilePath),
								new ProgressUploadHttpClient.ProgressListener() {

									@Override
									public void onUpdate(long len, long transferedBytes) {
										// Multiplying in long before dividing keeps small
										// fractions: 500 of 2000 bytes gives 50000 / 2000 = 25.
										progress = (int) (100L * transferedBytes / len);
										// 直接在当前线程处理,界面更新由 runOnUiThread 完成
										ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
									}

									@Override
									public void onPrepare() {

										// Both buttons are made unclickable during the upload;
										// reset() makes them clickable again.
										if (uploadPhoto1 != null) {
											takePhoto1.setClickable(false);
											uploadPhoto1.setClickable(false);
										}

									}

									@Override
									public void onSuccess(String url, String txtTime) {

										String infoShow;
										boolean isSucceed;
										try {
											// Only the text before the first "<" is parsed as
											// JSON. If there is no "<" or the JSON lacks items or
											// result, the exception path shows a generic error and
											// marks the upload failed.
											JSONObject obj = new JSONObject(txtTime.substring(
													0,
													txtTime.indexOf("<")));

											infoShow = obj.getString(C.ITEMS);
											int result = obj.getInt(C.RESULT);

											if (result == C.SUCCESS) {
												isSucceed = true;
											} else {
												isSucceed = false;
											}

										} catch (Exception e) {
											infoShow = "发生位置错误,请重试!";
											isSucceed = false;
										}

										// The verdict dialog is shown only while the activity
										// still has a window and is not finishing, and the
										// "matching" progress dialog is dismissed first.
										if (getWindow() != null && !isFinishing()) {
											if (progressDialog != null && progressDialog.isShowing()) {
												progressDialog.dismiss();
											}

											final boolean finalIsSucceed = isSucceed;

											new AlertDialog.Builder(mContext)
													.setTitle(infoShow)
													.setCancelable(false)
													.setPositiveButton(isSucceed ? "确 定"
															: "重 拍",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialogInterface,
																		int i) {
																	dialogInterface.dismiss();
																	// On success the screen closes; on failure the
																	// camera is reopened for a new shot.
																	if (finalIsSucceed) {
																		finish();
																	} else {
																		openCameraAndStartPreview();
																	}
																}
															}).create()
													.show();
										}
										// reset() runs right after the dialog is built, so the
										// saved file, bitmap and wave view are cleared whatever
										// the result.
										reset();
									}

								}).execute();
					} else {
						app.popNotify(app, "注意!必须获取到定位!", App.ALARM);
					}
				} else {
					app.popNotify(app, "尚未选中图片!", App.NOTIFY);
				}
				break;
			case R.id.av_ib_back:
				finish();
				break;
		}
	}

	/**
	 * Does nothing beyond the permission request when a permission is missing; the camera is
	 * opened again from onRequestPermissionsResult.
	 */
	private void openCameraAndStartPreview() {
		if (CameraUtils.checkCameraHardware(VerifaceActivity1.this)) {
			if (!askForPermission()) {
				return;
			}

			ll_operate.setVisibility(View.GONE);
			takePhoto.setVisibility(View.VISIBLE);

			openCamera();
			relayout();

			if (cameraSurfaceView != null) {
				cameraSurfaceView.onResume();
			}
			// reset() also starts the preview on the new manager and clears any earlier capture.
			reset();
		} else {
			app.popToast(app, "该手机不支持摄像头");
		}

	}

	/**
	 * Returns the screen to live preview: deletes saved files, hides the apply panel, shows the
	 * shutter, frees the bitmap, unlocks the buttons and removes the background and wave view. It
	 * needs mCameraManager to have been created.
	 */
	private void reset() {
		deleteAllFiles(SAVE_DIR);
		findViewById(R.id.av_ll_apply).setVisibility(View.GONE);
		takePhoto.setVisibility(View.VISIBLE);
		if (bmp != null) {
			imageFilePath = null;
			bmp.recycle();
			bmp = null;
			System.gc();
		}
		if (uploadPhoto1 != null) {
			uploadPhoto1.setClickable(true);
			takePhoto1.setClickable(true);
		}
		camera_preview.setBackground(null);
		// Index 1 is where MyHandler adds the wave view; index 0 is the camera surface.
		if (camera_preview.getChildCount() > 1) {
			camera_preview.removeViewAt(1);
		}
		mCameraManager.startPreview();
	}

	/**
	 * Receives progress messages of type 1 and does all view work through runOnUiThread, because
	 * the upload listener calls it off the main thread.
	 */
	private static class MyHandler extends NoLeakHandler<VerifaceActivity1> {

		public MyHandler(VerifaceActivity1 ref) {
			super(ref);
		}

		@Override
		protected void handleMsg(final VerifaceActivity1 ref, Message msg) {
			switch (msg.what) {
				case 1:
					ref.runOnUiThread(new Runnable() {
						@Override
						public void run() {

							// A child count of 1 means only the surface view is present, so the
							// wave view is added once and reused for later updates.
							if (ref.camera_preview.getChildCount() == 1) {
								ref.waveLoadingView = new WaveLoadingView(ref.mContext);
								ref.camera_preview.addView(ref.waveLoadingView, 1,
										new FrameLayout.LayoutParams((int) TypedValue
												.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100,
														ref.getResources().getDisplayMetrics()),
												(int) TypedValue
														.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
																100,
																ref.getResources()
																		.getDisplayMetrics()),
												Gravity.CENTER));
							}
							// Shows the percentage only between 1 and 99; 0 and 100 both show 0.
							ref.waveLoadingView
									.setPercent(ref.progress > 0 && ref.progress < 100 ? ref.progress
											: 0);

							// At 100% progress is reset to 0 and a non-cancelable indeterminate
							// dialog stays up until onSuccess dismisses it.
							if (ref.progress == 100) {
								ref.progress = 0;
								ref.progressDialog = new ProgressDialog(ref.mContext);
								ref.progressDialog.setTitle("请稍侯...");
								ref.progressDialog
										.setMessage("图片已上传,匹配识别中...");
								ref.progressDialog.setIndeterminate(true);
								ref.progressDialog.setCancelable(false);
								ref.progressDialog.show();
							}
						}
					});
					break;
			}
		}
	}
}
