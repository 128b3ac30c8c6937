/*
 * Collects a URL, a method string, header and content string maps and files through chained
 * setters, then sends one asynchronous POST through a caller-supplied OkHttpClient. excute packs
 * both maps into one JSON text and posts it as a single form field to url followed by "?". excute1
 * posts a multipart form to url + "/" + method + ".aspx", with a "params" part holding both maps
 * as url-encoded fields and one "pic_upload" part per file. Both paths hand the outcome to the
 * Listenner together with the method string.
 */
package com.cymeto.gps_dispatch.utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WrappedOkHttp3Task {
    /**
     * Base address: excute appends "?" and excute1 appends "/" + method + ".aspx", so it should
     * not already end in either.
     */
    private String url;
    /**
     * Stays null until addContentParam or setParamsContent is called, and every builder below
     * skips it while null.
     */
    private Map<String, String> paramsContent;
    private Map<String, String> paramsHead;
    /**
     * Never sent as a field. excute1 uses it as the path segment, and both callbacks pass it to
     * the listener as their first argument.
     */
    private String method;
    private List<File> paramFiles;
    private int requestCode;
    private Listenner listenner;

    public WrappedOkHttp3Task setRequestCode(int requestCode) {
        this.requestCode = requestCode;
        return this;
    }

    /**
     * Creates the map on first use. A null value is stored as "", and a repeated key overwrites
     * the earlier value.
     */
    public WrappedOkHttp3Task addHeadParam(String k, String v) {
        if (paramsHead == null) {
            paramsHead = new HashMap<>();
        }

        if (v == null) {
            paramsHead.put(k, "");
        } else {
            paramsHead.put(k, v);
        }
        return this;
    }

    /**
     * Replaces any map built by addHeadParam and keeps the caller's map by reference, so later
     * edits to it reach the next request built.
     */
    public WrappedOkHttp3Task setParamsHead(Map<String, String> paramsHead) {
        this.paramsHead = paramsHead;
        return this;
    }

    /**
     * Unlike addHeadParam, this keeps null values. getFormBody later turns them into "".
     */
    public WrappedOkHttp3Task addContentParam(String k, String v) {
        if (paramsContent == null) {
            paramsContent = new HashMap<>();
        }

        paramsContent.put(k, v);
        return this;
    }

    public WrappedOkHttp3Task setParamsContent(Map<String, String> paramsContent) {
        this.paramsContent = paramsContent;
        return this;
    }

    public WrappedOkHttp3Task setUrl(String url) {
        this.url = url;
        return this;
    }

    public WrappedOkHttp3Task setMethod(String method) {
        this.method = method;
        return this;
    }

    public WrappedOkHttp3Task setListenner(Listenner listenner) {
        this.listenner = listenner;
        return this;
    }

    /**
     * Builds an object holding the key C.HEAD mapped to the header object and C.CONTENT mapped to
     * the content object; both keys appear even when a map is null. For example,
     * addHeadParam("a","1") and addContentParam("b","2") yield C.HEAD → {"a":"1"} and C.CONTENT →
     * {"b":"2"}. On JSONException it returns whatever was built before the failure.
     */
    private String getParams() {
        JSONObject jsRequest = new JSONObject();
        JSONObject jsHead = new JSONObject();
        JSONObject jsContent = new JSONObject();
        try {
            if (paramsHead != null) {
                for (Map.Entry<String, String> itemHead : paramsHead.entrySet()) {
                    jsHead.put(itemHead.getKey(), itemHead.getValue());
                }
            }
            jsRequest.put(C.HEAD, jsHead);

            if (paramsContent != null) {
                for (Map.Entry<String, String> itemHead : paramsContent.entrySet()) {
                    jsContent.put(itemHead.getKey(), itemHead.getValue());
                }
            }
            jsRequest.put(C.CONTENT, jsContent);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsRequest.toString();
    }

    /**
     * Requires url to be set. The method returns at once, and the result arrives later through the
     * listener.
     */
    public void excute(OkHttpClient client) {

        RequestBody requestBody = new FormBody.Builder()
                .add(C.REQ, getParams())
                .build();

        Request request = new Request.Builder()
                .url(url + "?")
                .post(requestBody)
                .build();

        // Because the callbacks run off the main thread, listener code that touches views must
        // post back to it.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // 下面的回调在工作线程中执行
                e.printStackTrace();
                if (listenner != null) {
                    listenner.onFailure(method, call, e);
                }


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (listenner != null) {
                    listenner.onResponse(method, call, response);
                }
            }
        });

    }


    /**
     * Requires url and method to be set. For example, url "base" with method "Login" posts to
     * "base/Login.aspx".
     */
    public void excute1(OkHttpClient client) {


        RequestBody requestBody = getMultipartBody();

        Request request = new Request.Builder()
                .url(url + "/" + method + ".aspx")
                .addHeader("User-Agent", "android")
                .header("Content-Type", "text/html; charset=utf-8;")
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, IOException e) {
                // 下面的回调在工作线程中执行
                e.printStackTrace();
                if (listenner != null) {
                    listenner.onFailure(method, call, e);
                }


            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (listenner != null) {
                    listenner.onResponse(method, call, response);
                }
            }
        });

    }

    /**
     * Parts are added in a fixed order: first the url-encoded fields, then each file in the order
     * it was added.
     */
    private RequestBody getMultipartBody() {
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        //组装表单参数
        builder.addPart(Headers.of("Content-Disposition", "form-data; name=\"params\""), getFormBody());
        //组装文件参数
        if (paramFiles != null) {
            for (File file : paramFiles) {
                // Every file shares the field name "pic_upload" and carries its own file name.
                builder.addFormDataPart("pic_upload", file.getName(), getFileBody(file));
            }
        }
        return builder.build();
    }

    /**
     * Always typed as octet-stream, whatever the file's extension. The file is read only when
     * OkHttp writes the request.
     */
    private RequestBody getFileBody(File file) {
        MediaType mediaType = MediaType.parse("application/octet-stream");
        return RequestBody.create(mediaType, file);
    }

    /**
     * Adds content entries first and header entries after them, so a key present in both maps
     * appears twice in the body.
     */
    private RequestBody getFormBody() {
        FormBody.Builder builder = new FormBody.Builder();
        if (paramsContent != null) {
            //追加表单信息参数
            for (Map.Entry<String, String> param : paramsContent.entrySet()) {
                builder.add(param.getKey(), param.getValue() == null ? "" : param.getValue());
            }
        }

        if (paramsHead != null) {
            //追加表单信息参数
            for (Map.Entry<String, String> param : paramsHead.entrySet()) {
                builder.add(param.getKey(), param.getValue());
            }
        }


        return builder.build();
    }

    /**
     * The parameter names do not match what is passed: the String argument receives the method
     * value.
     */
    public interface Listenner {
        void onFailure(String method, Call requestCode, Exception e);

        void onResponse(String requestCode, Call call, Response response);

        void onError(String requestCode, Call call, Response response);
    }

    /**
     * Creates the list on first use and keeps files in insertion order. The same file can be added
     * more than once.
     */
    public WrappedOkHttp3Task addFileParam(File paramFile) {
        if (paramFiles == null) {
            paramFiles = new ArrayList<>();
        }

        paramFiles.add(paramFile);
        return this;
    }
}
