/*
 * Lets the user pick vehicles, type a text message and optionally attach a photo, then sends it
 * either to the app side as a multipart upload with the image or to the in-vehicle screen as a
 * plain HTTP request. Vehicle picks, camera captures and album picks all come back through
 * onActivityResult, which fills vehslist, selfcodeList and uri. The send handlers in onClick read
 * that shared state, and checkArgs gates every send on a non-empty vehicle list and text. A
 * finished send clears the state through reset(). MyHandler moves upload progress onto the wave
 * view.
 */
package com.cymeto.gps_dispatch.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.provider.Settings;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;
import com.cymeto.gps_dispatch.bean.CarNode;
import com.cymeto.gps_dispatch.bean.User;
import com.cymeto.gps_dispatch.utils.BZip2Utils;
import com.cymeto.gps_dispatch.utils.C;
import com.cymeto.gps_dispatch.utils.HttpRequestUtils;
import com.cymeto.gps_dispatch.utils.NoLeakHandler;
import com.cymeto.gps_dispatch.utils.ProgressUploadHttpClient;
import com.cymeto.gps_dispatch.utils.UploadImgUtil;
import com.cymeto.gps_dispatch.viewwidget.EditableDialog;
import com.cymeto.gps_dispatch.viewwidget.WaveLoadingView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.text.StrBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsActivity extends Activity implements View.OnClickListener
{

	private App app;

	private Button bt_forboard, bt_forapp,bt_addpic;
	private ImageView iv_imgpreview;
	private ImageButton ib_back,bt_vehspick;
	private RadioGroup radioGroup;

	private EditText editText_smscontent;// 信息内容输入框
	private TextView tv_vehsSet, tv_progress;// 车辆选择
	private WaveLoadingView wvw;

	/**
	 * vehslist holds comma-joined vehicle ids used as the send target; selfcodeList holds the
	 * matching self codes shown to the user; both start empty and are rebuilt on every vehicle
	 * pick.
	 */
	private String vehslist, smscontent,selfcodeList;// 车辆id列表，信息内容
	/**
	 * Reused across board sends; each send overwrites the same uid, vid and msg keys before the
	 * task runs.
	 */
	private Map<String, String> parameters;// 发送到车载屏上的参数
	private User user;
	private Context mContext;

	private LinearLayout linearLayout;// 拍照容器
	/**
	 * Image attached to the next app send; null means the upload goes out without a file.
	 */
	private Uri uri;
	/**
	 * Timestamp base name of the last camera file, kept in the saved state so the camera result
	 * can still find the file.
	 */
	private String imageName;
	private boolean isImgok;// 是否有关联图片
	/**
	 * Upload percentage written by the progress listener and read by MyHandler when it updates the
	 * wave view.
	 */
	private int progress;// 进度

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sms);
		app = App.get();
		user = app.getUser_2();
		mContext = this;
		parameters = new HashMap<>();
		isImgok = false;
		vehslist = "";
		selfcodeList ="";
		uri = null;
		// Restored here because the activity may be recreated while the camera app is in front,
		// and onActivityResult rebuilds the photo path from this name.
		if (savedInstanceState != null) {
			imageName = savedInstanceState.getString("imageName");
		}
		tv_vehsSet = (TextView) findViewById(R.id.as_tv_vehsset);
		tv_progress = (TextView) findViewById(R.id.as_tv_progress);
		editText_smscontent = (EditText) findViewById(R.id.as_et_smscontent);
		bt_forboard = (Button) findViewById(R.id.as_bt_forboard);
		bt_forapp = (Button) findViewById(R.id.as_bt_forapp);
		bt_addpic=(Button)findViewById(R.id.as_bt_addpic);
		bt_addpic.setOnClickListener(this);
		bt_vehspick = (ImageButton) findViewById(R.id.as_ib_vehspick);
		wvw = (WaveLoadingView) findViewById(R.id.sms_waveLoadingView);
		linearLayout = (LinearLayout) findViewById(R.id.as_ll_img);
		//设置表情过滤
		editText_smscontent.setFilters(new InputFilter[]{new InputFilter() {
			// Two surrogate-pair ranges plus one BMP symbol range, matched anywhere in the
			// inserted text.
			Pattern emoji = Pattern.compile(
					"[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
					Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

			@Override
			public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
									   int dend) {
				// If any character of the inserted chunk matches, the whole chunk is replaced by
				// an empty string, so a paste mixing text and emoji is dropped entirely; returning
				// null keeps the input unchanged.
				Matcher emojiMatcher = emoji.matcher(source);
				if (emojiMatcher.find()) {
					return "";
				}
				return null;
			}

		}});
		ib_back = (ImageButton) findViewById(R.id.as_ib_back);
		iv_imgpreview = (ImageView) findViewById(R.id.as_iv_imgpreview);
		ib_back.setOnClickListener(this);
		bt_forapp.setOnClickListener(this);
		bt_forboard.setOnClickListener(this);
		 bt_vehspick.setOnClickListener(this);
		iv_imgpreview.setOnClickListener(this);
		radioGroup = (RadioGroup) findViewById(R.id.as_rg_tab);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
				// Switching mode swaps which send button is visible and shows the image picker
				// only for the app mode; reset() discards vehicles, text and image, so a switch
				// never carries a half-built message across.
				switch (checkedId) {
					case R.id.as_rb_forapp:
						bt_forapp.setVisibility(View.VISIBLE);
						bt_forboard.setVisibility(View.GONE);
						linearLayout.setVisibility(View.VISIBLE);
						reset();
						break;
					case R.id.as_rb_forboard:
						bt_forboard.setVisibility(View.VISIBLE);
						bt_forapp.setVisibility(View.GONE);
						linearLayout.setVisibility(View.GONE);
						reset();
						break;
					default:
						break;
				}
			}
		});
	}

	/**
	 * 重置成初始状态
	 */
	private void reset() {
		// Clears vehicles, text and preview and sets uri to null, so the next app send carries no
		// image; imageName and isImgok are not touched here.
		vehslist = "";
		selfcodeList ="";
		tv_vehsSet.setText("");
		editText_smscontent.setText("");
		iv_imgpreview.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.cameraadd));
		uri = null;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the camera file name is kept; vehicle picks and the chosen uri are not saved.
		outState.putString("imageName", imageName);
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {

		super.onDestroy();

	}

	@Override
	public void onClick(View v) {
		File file = null;
		switch (v.getId()) {
			case R.id.as_bt_addpic://增加图片

				//弹出对话框，提示选取拍照
				showChoiseDialoge();
				break;
			case R.id.as_bt_forapp://发送到APP
				smscontent = "" + editText_smscontent.getText().toString().trim();
				if (checkArgs(vehslist, smscontent)) {
					// Only the app path enforces the 150 character limit, counted after trimming;
					// the board path sends any length.
					if (smscontent.length()>150){//限制字数
						app.popToast(app,"字数超过150");

					}else {
						Map<String, String> map = new HashMap<>();
						map.put("txt_vehidlist", vehslist);//车id列表
						map.put("txt_describe",smscontent);//具体内容
						map.put("userid",""+app.getUser_2().getUser_id());//用户id
						// The server session id is sent when present; otherwise the value from
						// getImie stands in as the session.
						if (!TextUtils.isEmpty(app.getUser_2().getSession_id())) {
							map.put("session",app.getUser_2().getSession_id());
						}else{
							map.put("session", app.getImie());
						}
						map.put("server",app.getUser_2().getServer_ip());//服务器ip
						// A chosen image whose uri cannot be turned into a file path aborts the
						// send, because the upload needs a real File.
						String path = uri != null ? getFilePathByUri(this, uri) : null;
						if (uri != null && path == null) {// 选取的图片没有文件路径
							app.popToast(app, "无法读取所选图片,请重新选择");
							break;
						}
						// The upload address keeps everything before the last slash of the user's
						// HTTP address and appends the page path, e.g. "a/b/svc" gives
						// "a/b/page/AppSendImageMsg.aspx". With no image, path is null and the
						// null local file is passed.
						new UploadImgUtil(user.getHttp_address()
								.substring(0, user.getHttp_address().lastIndexOf("/"))+
								"/page/AppSendImageMsg.aspx", map, path != null ? new File(path) : file,
								new ProgressUploadHttpClient.ProgressListener() {
							@Override
							public void onUpdate(long count, long current) {
								// Multiplying by 100L first keeps long arithmetic, e.g. 512 of
								// 2048 bytes gives 51200 / 2048 = 25.
								progress = (int) (100L * current / count);
								// The message is handled at once on the listener's thread;
								// MyHandler itself posts the view change to the UI thread.
								ctrHandler.handleMessage(ctrHandler.obtainMessage(1));
							}
							@Override
							public void onPrepare() {
								// Both send buttons stay unclickable until onSuccess re-enables
								// them, which blocks a second send during the upload.
								bt_forboard.setClickable(false);
								bt_forapp.setClickable(false);
							}
							@Override
							public void onSuccess(String result, String response) {
								// The result string tells transport success from failure; on
								// success the JSON content object's result code decides between
								// the success notice and the server's own description.
								if (result.equals(C.SUCCESS_MSG)) {
									try {
										JSONObject jsonObj = new JSONObject(response);
										JSONObject context = jsonObj.getJSONObject(C.CONTENT);
										if (context.getInt(C.RESULT) == C.SUCCESS){
											app.popNotify(app, "下发成功!", App.TIPS);
										}else {
											app.popNotify(app, context
													.getString(C.DESCRIBE), App.TIPS);
										}
									} catch (JSONException e) {
										e.printStackTrace();
										app.popNotify(app, "下发发生错误!", App.NOTIFY);
									}
								}
								else if (result.equals(C.FAIL_MSG)){
									app.popNotify(app, "下发失败!", App.NOTIFY);
								}
								else {
									app.popNotify(app, "下发发生错误!", App.NOTIFY);
								}
								// Every outcome resets the form and re-enables the buttons, so a
								// failed upload also clears the typed message.
								reset();
								bt_forboard.setClickable(true);
								bt_forapp.setClickable(true);
								isImgok = false;
							}
						}).execute();
					}
				}
				break;
			case R.id.as_bt_forboard:
				smscontent = "" + editText_smscontent.getText().toString().trim();
				if (checkArgs(vehslist, smscontent)) {
					// The board request is built from these three entries by
					// HttpRequestUtils.appToBoardSms inside the task.
					parameters.put("uid", "" + user.getUser_id());
					parameters.put("vid", vehslist);
					parameters.put("msg", smscontent);
					new SendMsgToBoardTask().execute();
				}
				break;
			case R.id.as_ib_back:
				finish();
				break;
			case R.id.as_ib_vehspick:
				// The picker returns its selection as a CarNode list under C.DATAS, handled in
				// onActivityResult.
				startActivityForResult(new Intent(this, VehicleTreeActivity.class),
						C.REQUEST_CODE_SMS);
				break;

		}
	}

	/**
	 * 提示图片来源
	 */
	private void showChoiseDialoge() {

		LayoutInflater layoutInflater = getLayoutInflater();
		// The inflated view is hidden, so the dialog shows only the title and its camera and album
		// buttons.
		View v = LayoutInflater.from(this).inflate(R.layout.dialoge_edittext, null);
		v.setVisibility(View.GONE);
		EditableDialog.Builder dialogeBuilder = new EditableDialog.Builder();
		dialogeBuilder.setContentView(v).setTitle("关联图片:")
				.setCancellable(true)
				.setPositiveButton("拍照", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//拍照
						getImgBycapture();
						dialog.dismiss();
					}
				})
				.setNegativeButton("选取", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//选取图片
						getImageFromAlbum();
						dialog.dismiss();
					}
				}).create(mContext).show();
	}

	/**
	 * 从相册中取出照片
	 */
	private void getImageFromAlbum() {// 从相册选取照片
		Intent intent = new Intent(Intent.ACTION_PICK);
		intent.setType("image/*");
		// The picked image's uri arrives in onActivityResult under C.REQUEST_CODE_IMAGE.
		startActivityForResult(intent, C.REQUEST_CODE_IMAGE);
	}

	/**
	 * 是否赋予拍照权限
	 *
	 */
	private void getImgBycapture() {

		//检查拥有的权限列表中防止重复申请
		if(askForPermission()){
			takePhone();
		}
	}

	/**
	 * 拍照取图片
	 */
	private void takePhone() {
		String status = Environment.getExternalStorageState();
		if (status.equals(Environment.MEDIA_MOUNTED)) {// 判断是否有SD卡
			// The current time formatted with C.TIME_FORMAT names the file, so each capture gets a
			// new name.
			imageName = new SimpleDateFormat(C.TIME_FORMAT).format(new Date());
			int currentapiVersion=android.os.Build.VERSION.SDK_INT;
			File dir = new File(Environment.getExternalStorageDirectory()
					+ getString(R.string.IMG_ROUTE));
			if (!dir.exists()) {// 若文件不存在,创建文件夹
				dir.mkdirs();
			}
			File f = new File(dir, imageName + getString(R.string.JPG_SUFFIX));


			Intent intent = new Intent(
					MediaStore.ACTION_IMAGE_CAPTURE);

			// Before API 23 the camera gets a file uri directly; from API 23 on, the path is
			// registered in MediaStore and the returned content uri is handed over instead.
			if (currentapiVersion<android.os.Build.VERSION_CODES.M){
				Uri u = Uri.fromFile(f);// 将包装好的File对象传入 Uri.fromFile() 方法，即可讲文件转为Uri对象
				intent.putExtra(MediaStore.EXTRA_OUTPUT, u);// 将上面转成的Uri对象作为额外参数提供给相机，以指定其保存路径
			}else{

				ContentValues contentValues = new ContentValues(1);
				contentValues.put(MediaStore.Images.Media.DATA,f.getAbsolutePath());
				Uri uri=getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,contentValues);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			}

			startActivityForResult(intent, C.REQUEST_CODE_CAMERA);
		} else {
			Toast.makeText(app, "请确认已经插入SD卡", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * 用户选择授不授权的回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// A grant calls askForPermission again, which requests the next missing permission under
		// the same code; the chain repeats until all four are held and the camera opens.
		if (requestCode == C.REQUEST_CODE_CAMERA && grantResults.length > 0){
			if(grantResults[0]== PackageManager.PERMISSION_GRANTED){
				if (askForPermission()){takePhone();}
			}
			else
			{
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setTitle("注意,不授权则APP可能无法正常使用!")
						.setPositiveButton("去开启",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										Intent i = new Intent(
												Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
										String pkg = "com.android.settings";
										String cls = "com.android.settings.applications.InstalledAppDetails";
										i.setComponent(new ComponentName(pkg, cls));
										i.setData(Uri.parse("package:" + getPackageName()));
										// The explicit settings screen is tried first; if it
										// cannot be started, the component is cleared and the
										// plain app-details intent is used.
										try {
											startActivity(i);
										} catch (RuntimeException e) {
											i.setComponent(null);
											startActivity(i);
										}
									}
								})
						.setNegativeButton("我知道",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
									}
								}).show();
			}
		}
	}

	/**
	 * 申请相机api23后存储，位置，拍照，电话状态权限
	 */
	private boolean askForPermission() {
		boolean isGoTakePhone=true;
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			// Permissions are checked in a fixed order and only the first missing one is requested
			// per call, returning false; true comes back only when all four are granted or the
			// device is below API 23.
			if(app.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
				isGoTakePhone=false;
				requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, C.REQUEST_CODE_CAMERA);
			}else if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED){
				isGoTakePhone=false;
				requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, C.REQUEST_CODE_CAMERA);
			}
			else if (app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
				isGoTakePhone=false;
				requestPermissions(new String[]{Manifest.permission.CAMERA}, C.REQUEST_CODE_CAMERA);
			}
			else if (app.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED){
				isGoTakePhone=false;
				requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, C.REQUEST_CODE_CAMERA);
			}
		}
		return isGoTakePhone;
	}

	/**
	 * 发送前校验
	 */
	private boolean checkArgs(String vehslist, String smscontent) {
		boolean result = false;
		// A missing vehicle list is reported before missing text, so with both empty the user is
		// asked to pick vehicles first.
		if (!vehslist.isEmpty() && !smscontent.isEmpty()) {
			result = true;
		} else if (vehslist.length() == 0) {
			Toast.makeText(this, "请选择车辆", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(this, "请输入文本信息", Toast.LENGTH_SHORT).show();
		}
		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results leave vehicles and image unchanged.
		if (resultCode == RESULT_OK) {//接收车辆返回
			if (requestCode == C.REQUEST_CODE_SMS) {
				List<CarNode> rtCarNodes = data.getParcelableArrayListExtra(C.DATAS);
				vehslist = ""; selfcodeList="";
				StrBuilder strBuilder=new StrBuilder();
					// Ids and self codes are joined with commas in pick order, e.g. two nodes with
					// ids 12 and 34 and codes A and B give vehslist "12,34" and the text "A,B"; an
					// empty pick leaves both empty.
					for (CarNode tag : rtCarNodes) {
						if ("".equals(vehslist)) {
							vehslist += tag.getId();
							strBuilder.append(tag.getSelf_code());
						} else {
							vehslist += "," + tag.getId();
							strBuilder.append(",").append(tag.getSelf_code());
						}
					}
				selfcodeList=strBuilder.toString();
				tv_vehsSet.setText(selfcodeList);

			}else //收取返回的图片
			{
				// The camera file path is rebuilt from imageName set when the camera was launched,
				// since the camera result carries no data to read it from.
				if (requestCode == C.REQUEST_CODE_CAMERA) {
					File f = new File(Environment.getExternalStorageDirectory()
							+ getString(R.string.IMG_ROUTE)
							+ imageName
							+ getString(R.string.JPG_SUFFIX));
					uri = Uri.fromFile(f);
				} else if (requestCode == C.REQUEST_CODE_IMAGE) {
					uri = data.getData();
				}
				// A decode failure and a missing stream both end in the same toast, with isImgok
				// left unchanged.
				Bitmap bmp=null;
				try {
					bmp=getImgByUri(uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					app.popToast(app, "对不起,操作出现异常");
				}
				if (bmp!=null){
					iv_imgpreview.setImageBitmap(bmp);
					isImgok = true;
				}else {
					app.popToast(app, "对不起,操作出现异常");
				}

			}
		}

	}

	/**
	 * 按uri以1/4采样解码图片，用于预览
	 */
	private Bitmap getImgByUri(Uri uri) throws FileNotFoundException {
		ContentResolver cr = getContentResolver();
		Bitmap bmp = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inDither = false;
		options.inPreferredConfig = null;
		// A sample size of 4 quarters each side, e.g. a 4000x3000 photo decodes to 1000x750, which
		// keeps the preview small in memory; a null preferred config lets the decoder choose the
		// pixel format.
		options.inSampleSize = 4;
		// The stream is closed in the finally block whether or not decoding succeeds; a null
		// bitmap is returned when the data cannot be decoded.
		InputStream is = cr.openInputStream(uri);
		try {
			bmp = BitmapFactory.decodeStream(is, null, options);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return bmp;
	}

	/**
	 * 根据uri获取文件的实际路径
	 */
	private String getFilePathByUri(Context context, Uri uri) {
		String fileName = null;
		if (uri == null) {return fileName;}
		String scheme = uri.getScheme();
		// Uris without a scheme or with the file scheme already hold the path; content uris are
		// resolved through the MediaStore DATA column, and any other scheme or a missing row
		// returns null.
		if (scheme == null) {
			fileName = uri.getPath();
		} else if (ContentResolver.SCHEME_FILE.equals(scheme)) {
			fileName = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[]{MediaStore.Images.ImageColumns.DATA}, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int columnDataIndex = cursor
							.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (columnDataIndex > -1) {
						fileName = cursor.getString(columnDataIndex);
					}
				}
				cursor.close();
			}
		}
		return fileName;
	}

	public Uri getUriByFile(Context context, File imageFile) {
		String filePath = imageFile.getAbsolutePath();
		// Looks up the MediaStore row whose DATA equals the file's absolute path and builds a
		// content uri from its id; with no row, an existing file is inserted as a new entry, and
		// null is returned otherwise.
		Cursor cursor = context.getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
				new String[]{Images.Media._ID}, Images.Media.DATA + "=? ",
				new String[]{filePath}, null);
		Uri uri = null;
		if (cursor != null && cursor.moveToFirst()) {
			int id = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
			Uri baseUri = Uri.parse("content://media/external/images/media");
			uri = Uri.withAppendedPath(baseUri, "" + id);
		} else {
			if (imageFile.exists()) {
				ContentValues values = new ContentValues();
				values.put(Images.Media.DATA, filePath);
				uri = context.getContentResolver().insert(
						Images.Media.EXTERNAL_CONTENT_URI, values);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return uri;
	}


	/**
	 * 短信发送到车载屏的异步任务
	 */
	private class SendMsgToBoardTask extends AsyncTask<Integer, Integer, String> {
		/**
		 * Raw response bytes written in doInBackground and read in onPostExecute after the task
		 * finishes.
		 */
		private byte[] result;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			bt_forboard.setClickable(false);
			bt_forapp.setClickable(false);
		}

		@Override
		protected String doInBackground(Integer... params) {

			Message msg = app.msgHandler.obtainMessage();
			try {
				// The request body is built from the user and the parameters map and sent to the
				// user's HTTP address; any exception becomes a notice through app.msgHandler and
				// the FAIL_MSG result.
				result = HttpRequestUtils.httpRequest(
						HttpRequestUtils.appToBoardSms(user, parameters), user.getHttp_address());
				L.e("短信下发","参数:"+HttpRequestUtils.appToBoardSms(user, parameters)
						+"--地址:"+user.getHttp_address());
			} catch (Exception e) {
				L.i(C.LOG_FLAG, e.getMessage());
				msg.obj = "下发信息给车载屏失败" + e.getMessage();
				app.msgHandler.sendMessage(msg);
				return C.FAIL_MSG;
			}
			return C.SUCCESS_MSG;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			Message msg = app.msgHandler.obtainMessage();
			if (C.SUCCESS_MSG.equals(s)) {
				try {
					// The response body is BZip2-compressed JSON; its content object's result code
					// is compared with C.SUCCESS.
					byte[] object = BZip2Utils.decompress(result);
					JSONObject jsonObj = new JSONObject(new String(object));
					JSONObject content = jsonObj.getJSONObject(C.CONTENT);
					if (content.getInt(C.RESULT) == C.SUCCESS) {
						msg.obj = "下发成功";
						app.msgHandler.sendMessage(msg);
						// Only a successful board send resets the form; a server-side refusal
						// keeps the text and vehicles for another try.
						reset();//发送成功回到初始状态
					} else {
						msg.obj = content.getString(C.DESCRIBE);
						app.msgHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					L.i(C.LOG_FLAG, e.getMessage());
					msg.obj = "下发请求错误";
					app.msgHandler.sendMessage(msg);
				} finally {
					bt_forboard.setClickable(true);
					bt_forapp.setClickable(true);
				}
			} else {
				msg.obj = "下发请求失败";
				app.msgHandler.sendMessage(msg);
			}
			// Both buttons are re-enabled on every path, including the failure branch that skips
			// the finally block above.
			bt_forboard.setClickable(true);
			bt_forapp.setClickable(true);
		}
	}

	/**
	 * handle for UI
	 */
	private final MyHandler ctrHandler = new MyHandler(this);
	/**
	 * Routes upload progress to the activity through NoLeakHandler, reading the activity's wvw and
	 * progress fields.
	 */
	private static class MyHandler extends NoLeakHandler<SmsActivity> {
		public MyHandler(SmsActivity activity) {
			super(activity);
		}

		@Override
		protected void handleMsg(final SmsActivity ref, Message msg) {
			switch (msg.what) {
				case 1:
					ref.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only values strictly between 0 and 100 are shown; 0 and 100 both set
							// the wave to 0, so a finished upload shows an empty wave.
							ref.wvw.setPercent(ref.progress > 0 && ref.progress<100 ? ref.progress : 0);
						}
					});
					break;
				default:
					break;
			}

		}
	}
}
