/*
 * Uploads one file plus string form fields as a multipart HTTP POST on a background thread and
 * reports to a ProgressUploadHttpClient.ProgressListener. The listener gets onPrepare on the UI
 * thread before the request and is also handed to the ProgressUploadHttpClient entity that wraps
 * the multipart body. After the request it gets onSuccess with a result string and the response
 * body. doInBackground buffers the body in a field that onPostExecute reads afterwards.
 */
package com.cymeto.gps_dispatch.utils;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;

public class UploadImgUtil extends AsyncTask<Void, Integer, String>{


	private ProgressUploadHttpClient.ProgressListener listener;//上传文件监听器
	private Map<String,String> params;//请求参数
	private File file;//上传的文件
	private StringBuffer strBuffer;//用来保存请求服务器的响应数据
	private String url;//请求url


	/**
	 * Private no-arg constructor, so instances come only from the four-argument constructor that
	 * sets the url, params, file and listener.
	 */
	private UploadImgUtil(){

	}

	public UploadImgUtil(String url,Map<String,String> params,File file,ProgressUploadHttpClient.ProgressListener listener){
		this.listener = listener;
		this.params = params;
		this.file = file;
		this.url = url;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		listener.onPrepare();
	}

	@Override
	protected String doInBackground(Void... arg0) {

		HttpClient httpClient = new DefaultHttpClient();
		//设置http版本
		httpClient.getParams().setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		//设置连接超时
		httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT,10*1000);
		//请求httpPost
		HttpPost httpPost = new HttpPost(url);

		// The null boundary and charset let MultipartEntity choose its own boundary.
		MultipartEntity mulentity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE,null,null);
		try {
			if(file!=null){
				//设置上传的文件
				mulentity.addPart("pic_upload",new FileBody(file));
			}

			for(Map.Entry<String, String> entry : params.entrySet()){
				// A null value is sent as an empty string so no StringBody is built from null;
				// params itself must be non-null or the loop throws before the request.
				mulentity.addPart(entry.getKey(), new StringBody(entry.getValue()==null?"":entry.getValue(), Charset.forName("utf-8")));
			}
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		ProgressUploadHttpClient progressUploadHttpClient = new ProgressUploadHttpClient(mulentity,listener);

		httpPost.setEntity(progressUploadHttpClient);

		String respStr;//请求结果提示

		try {
			//获取请求后的响应内容
			HttpResponse response = httpClient.execute(httpPost);
			//获取请求结果的状态码
			int code = response.getStatusLine().getStatusCode();
			if(code==200){
				BufferedReader reader = new BufferedReader(new InputStreamReader(
						response.getEntity().getContent()));
				strBuffer = new StringBuffer();
				// respStr doubles as the line holder while reading and is overwritten with the
				// result text once the loop ends.
				while ((respStr = reader.readLine()) != null) {
					// Lines are joined without their line breaks, so a two-line body "a" and "b"
					// is stored as "ab".
					strBuffer.append(respStr);
				}
				reader.close();
				respStr = C.SUCCESS_MSG;
			}else {
				respStr = C.FAIL_MSG;
			}
		} catch (IOException e) {
			// An I/O failure returns the exception text as the result; strBuffer stays null, so
			// onSuccess then receives null as the body.
			return e.toString();
		} finally {
			// Shutting the connection manager down in finally releases the connection on every
			// path, including the early return above.
			httpClient.getConnectionManager().shutdown();
		}

		return respStr;
	}

	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// onSuccess runs for every outcome; only its first argument tells C.SUCCESS_MSG,
		// C.FAIL_MSG or exception text apart.
		listener.onSuccess(result, strBuffer == null ? null : strBuffer.toString());
	}

}
