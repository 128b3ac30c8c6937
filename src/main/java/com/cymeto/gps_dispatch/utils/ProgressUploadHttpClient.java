/*
 * Wraps a multipart HTTP entity so that writing it reports upload progress. writeTo routes the
 * body through a counting stream. That stream calls the listener's onUpdate after every write with
 * the entity's content length and the running byte count.
 */
package com.cymeto.gps_dispatch.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * 带上传进度监听的实体包装
 */
public class ProgressUploadHttpClient extends HttpEntityWrapper {
    private final ProgressListener listener;
    private final long length;

    public ProgressUploadHttpClient(final MultipartEntity entity, final ProgressListener listener) {
        super(entity);
        this.listener = listener;
        // Read once here. If the entity reports no length, the negative value is passed on
        // unchanged as the total.
        length=entity.getContentLength();
    }

    @Override
    public void writeTo(final OutputStream outputStream) throws IOException {
        // A stream that already counts is used as it is rather than wrapped again, so bytes are
        // not counted twice.
        this.wrappedEntity.writeTo((outputStream instanceof CountableOutputStream) ? outputStream :
                new CountableOutputStream(outputStream, this.listener, this.length));
    }

    public static class CountableOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred;
        private final long total;

        CountableOutputStream(final OutputStream delegate, final ProgressListener listener, final long total) {
            super(delegate);
            this.listener = listener;
            this.transferred = 0;
            this.total = total;
        }

        /**
         * Array writes add len, and this includes write(byte[]), which FilterOutputStream forwards
         * here. For example, three 4096-byte writes report 4096, 8192 and 12288.
         */
        public void write(final byte[] b, final int off, final int len) throws IOException {
            out.write(b, off, len);
            this.transferred += len;
            this.listener.onUpdate(this.total,this.transferred);
        }

        public void write(final int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.onUpdate(this.total,this.transferred);
        }

    }
    public interface ProgressListener {
        void onPrepare();
        void onUpdate(long totalLength, long transferredLength);
        void onSuccess(String msg,String path);
    }

}
