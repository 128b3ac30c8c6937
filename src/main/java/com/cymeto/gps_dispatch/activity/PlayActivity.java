/*
 * Shows a live video channel chosen by an incoming intent, pulling the stream from a DPSDK server
 * and decoding it through a PlaySDK port onto a SurfaceView. onCreate allocates a decoder port,
 * binds it to the surface once the surface exists, and calls tryPlay. tryPlay opens the local
 * decoder first, then asks the server for the stream with a callback that pushes every received
 * buffer into that port. The sequence number the server returns is kept so closeRealPlay can close
 * that stream later. The flags isPlaying and isSoundOn track the state and also set the button
 * icons.
 */
package com.cymeto.gps_dispatch.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.company.PlaySDK.IPlaySDK;
import com.dh.DpsdkCore.Enc_Channel_Info_Ex_t;
import com.dh.DpsdkCore.Get_RealStream_Info_t;
import com.dh.DpsdkCore.IDpsdkCore;
import com.dh.DpsdkCore.Return_Value_Info_t;
import com.dh.DpsdkCore.fMediaDataCallback;
import com.cymeto.gps_dispatch.App;
import com.cymeto.gps_dispatch.L;
import com.cymeto.gps_dispatch.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PlayActivity extends Activity {

	private static final String IMAGE_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/snapshot/";
	private static final String IMGSTR = new SimpleDateFormat(
			"yyyy/MM/dd HH:mm:ss").format(new Date()) + ".jpg";
	private static final int PicFormat_JPEG = 1;

	/**
	 * Bytes of the "channelId" extra; they are copied into the stream request and used for the
	 * channel lookup.
	 */
	private byte[] m_szCameraId = null;
	private int m_pDLLHandle = 0;
	private SurfaceView m_svPlayer = null;
	private int m_nPort = 0;
	/**
	 * Stream sequence taken from the server's return value in tryPlay, then passed to
	 * DPSDK_CloseRealStreamBySeq.
	 */
	private int m_nSeq = 0;
	/**
	 * Timeout argument handed to both the open and close stream calls.
	 */
	private int mTimeOut = 30000;

	private boolean isSoundOn;
	private boolean isPlaying;

	private ImageButton btPlay;
	private ImageButton btStop;
	private ImageButton btBack;
	private ImageButton btSound;
	private TextView tvChannel;
	private TextView tvVehcode;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The server stream is closed before the decoder port is released, because the media
		// callback keeps writing to m_nPort while the stream is open.
		if (isPlaying) {
			closeRealPlay();
		}
		IPlaySDK.PLAYReleasePort(m_nPort);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_play);

		m_pDLLHandle = App.get().getDpsdkHandle();

		findViews();
		setListener();

		// A missing "channelId" extra makes getStringExtra return null, and getBytes then throws,
		// so the activity needs this extra.
		m_szCameraId = getIntent().getStringExtra("channelId").getBytes();
		tvVehcode.setText(getIntent().getStringExtra("vehcode") + "  ");
		tvChannel.setText("(" + getIntent().getStringExtra("channelName") + ")");

		// The port is taken before the surface callback is added because surfaceCreated passes
		// m_nPort to InitSurface.
		m_nPort = IPlaySDK.PLAYGetFreePort();
		L.e("分配空用port为", m_nPort + new String(m_szCameraId));

		SurfaceHolder holder = m_svPlayer.getHolder();

		holder.addCallback(new SurfaceHolder.Callback() {

			@Override
			public void surfaceChanged(SurfaceHolder paramSurfaceHolder,
					int paramInt1, int paramInt2, int paramInt3) {

			}

			@Override
			public void surfaceCreated(SurfaceHolder paramSurfaceHolder) {
				IPlaySDK.InitSurface(m_nPort, m_svPlayer);
			}

			@Override
			public void surfaceDestroyed(SurfaceHolder paramSurfaceHolder) {
			}
		});

		fMediaDataCallback fm = new fMediaDataCallback() {

			@Override
			public void invoke(int nPDLLHandle, int nSeq, int nMediaType,
					byte[] szNodeId, int nParamVal, byte[] szData, int nDataLen) {
				// The callback runs for each media buffer from the server and feeds its first
				// nDataLen bytes of szData to the decoder port.
				int nRet = IPlaySDK.PLAYInputData(m_nPort, szData, nDataLen);
				if (nRet == 1) {
				}
			}
		};

		btPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				tryPlay(fm);
			}
		});

		tryPlay(fm);
	}

	private void findViews() {
		btPlay = (ImageButton) findViewById(R.id.ap_ib_play);
		btStop = (ImageButton) findViewById(R.id.ap_ib_stop);
		btBack = (ImageButton) findViewById(R.id.ap_ib_back);
		btSound = (ImageButton) findViewById(R.id.ap_ib_silent);

		tvChannel = (TextView) findViewById(R.id.ap_tv_channel);
		tvVehcode = (TextView) findViewById(R.id.ap_tv_vehcode);

		m_svPlayer = (SurfaceView) this
				.findViewById(R.id.ap_sfv_player);
	}

	private void setListener() {
		btBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The stream is closed before finish so the server stops sending data to this
				// port.
				closeRealPlay();
				finish();
			}
		});

		btStop.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				closeRealPlay();
			}
		});

		btSound.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (!isSoundOn) {
					int nRet = IPlaySDK.PLAYPlaySoundShare(m_nPort);
					if (nRet != 0) {
						setSoundPlaying(true);
					} else {
						Toast.makeText(PlayActivity.this, "打开声音失败...",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					IPlaySDK.PLAYStopSoundShare(m_nPort);
					setSoundPlaying(false);
				}
			}
		});
	}

	private void setSoundPlaying(boolean isSoundOn) {
		this.isSoundOn = isSoundOn;
		if (isSoundOn) {
			btSound.setBackgroundResource(R.drawable.dh_silent_off);
		} else {
			btSound.setBackgroundResource(R.drawable.dh_silent_on);
		}
	}

	/**
	 * The local decoder is stopped even when the server close fails, so playback state always ends
	 * as not playing.
	 */
	private void closeRealPlay() {
		int ret = IDpsdkCore.DPSDK_CloseRealStreamBySeq(m_pDLLHandle, m_nSeq,
				mTimeOut);
		if (ret == 0) {
			btSound.setEnabled(false);
			Toast.makeText(getApplicationContext(), "关闭视频流成功!",
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), "关闭视频流失败!",
					Toast.LENGTH_SHORT).show();
		}

		StopRealPlay();
	}

	/**
	 * The file name is formatted once when the class loads, so every capture writes to the same
	 * path. An old file at that path is deleted only if the directory already existed.
	 */
	private void captureBitmap() {
		String str = IMAGE_PATH + IMGSTR;
		File filepath = new File(IMAGE_PATH);
		File file = new File(IMAGE_PATH, IMGSTR);
		if (!filepath.exists()) {
			filepath.mkdir();
		} else {
			if (file.exists()) {
				file.delete();
			}
		}

		int result = IPlaySDK.PLAYCatchPicEx(m_nPort, str, PicFormat_JPEG);
		// PLAYCatchPicEx counts as successful only for a positive result.
		if (result > 0) {
			showToast(R.string.capture_success);
			saveIntoMediaCore();
		} else {
			showToast(R.string.capture_fail);
		}
	}

	private void saveIntoMediaCore() {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.parse(IMAGE_PATH + IMGSTR);
		intent.setData(uri);
		setIntent(intent);
	}

	private void showToast(int id) {
		Toast.makeText(getApplicationContext(), getResources().getString(id),
				Toast.LENGTH_SHORT).show();
	}

	/**
	 * Stops shared sound, then playback, then closes the stream on the port. Any exception is
	 * printed and swallowed, so the playing flag may stay set.
	 */
	public void StopRealPlay() {
		try {
			IPlaySDK.PLAYStopSoundShare(m_nPort);
			IPlaySDK.PLAYStop(m_nPort);
			IPlaySDK.PLAYCloseStream(m_nPort);
			setPlaying(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Success checks here treat any non-zero PlaySDK return as success. DPSDK calls elsewhere in
	 * this class treat 0 as success.
	 */
	public boolean StartRealPlay() {
		if (m_svPlayer == null) {
			return false;
		}

		boolean bOpenRet = false;
		boolean bPlayRet = false;

		// Opens the port in stream mode with a buffer of 1024 * 1500 = 1,536,000 bytes.
		bOpenRet = IPlaySDK.PLAYOpenStream(m_nPort, null, 0, 1024 * 1500) == 0 ? false
				: true;
		// The decode thread count is set before the open result is checked, so it runs even when
		// the open fails.
		IPlaySDK.PLAYSetDecodeThreadNum(m_nPort, 4);
		if (!bOpenRet) {
			return false;
		}

		bPlayRet = IPlaySDK.PLAYPlay(m_nPort, m_svPlayer) == 0 ? false : true;
		if (bPlayRet) {
			// Playback only counts as started if shared sound also starts; otherwise the port is
			// stopped and closed and false is returned.
			boolean bSuccess = IPlaySDK.PLAYPlaySoundShare(m_nPort) == 0 ? false
					: true;
			if (!bSuccess) {
				IPlaySDK.PLAYStop(m_nPort);
				IPlaySDK.PLAYCloseStream(m_nPort);
				return false;
			}

			setPlaying(true);
			btSound.setEnabled(true);
			setSoundPlaying(true);

			return true;
		} else {
			IPlaySDK.PLAYCloseStream(m_nPort);
			return false;
		}
	}

	/**
	 * The local decoder must be open before the server stream is requested, because the callback
	 * starts feeding the port as soon as the stream arrives.
	 */
	private void tryPlay(fMediaDataCallback fm) {
		// 打开原视频流
		if (StartRealPlay() == true) {
			setPlaying(true);

			try {
				Return_Value_Info_t retVal = new Return_Value_Info_t();
				Get_RealStream_Info_t getRealStreamInfo = new Get_RealStream_Info_t();
				System.arraycopy(m_szCameraId, 0, getRealStreamInfo.szCameraId, 0,
						m_szCameraId.length);
				// Fixed request parameters; their meaning is defined by the DPSDK request
				// structure.
				getRealStreamInfo.nMediaType = 1;
				getRealStreamInfo.nRight = 0;
				getRealStreamInfo.nStreamType = 1;
				getRealStreamInfo.nTransType = 1;

				Enc_Channel_Info_Ex_t ChannelInfo = new Enc_Channel_Info_Ex_t();
				// The channel info filled in here is not read anywhere else in this method.
				IDpsdkCore.DPSDK_GetChannelInfoById(m_pDLLHandle, m_szCameraId,
						ChannelInfo);

				// On success, retVal.nReturnValue holds the sequence that closeRealPlay needs
				// later.
				int ret = IDpsdkCore.DPSDK_GetRealStream(m_pDLLHandle, retVal, getRealStreamInfo, fm, mTimeOut);
				if (ret == 0) {
					setPlaying(true);

					m_nSeq = retVal.nReturnValue;
					Toast.makeText(getApplicationContext(), "打开视频成功!",
							Toast.LENGTH_SHORT).show();
				} else {
					setPlaying(false);

					closeRealPlay();

					Toast.makeText(getApplicationContext(), "打开视频失败!",
							Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			setPlaying(false);
			Toast.makeText(getApplicationContext(), "打开视频失败!",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Keeps the flag and the play button icon together: the pause icon while playing, the play
	 * icon otherwise.
	 */
	private void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
		if (isPlaying) {
			btPlay.setBackgroundResource(R.drawable.dh_pause);
		} else {
			btPlay.setBackgroundResource(R.drawable.dh_play);
		}
	}

}
