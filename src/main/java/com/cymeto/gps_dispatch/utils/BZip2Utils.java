/*
 * Returns BZip2 data decompressed; any other bytes, including null or fewer than three bytes, come
 * back unchanged.
 */
package com.cymeto.gps_dispatch.utils;

import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * BZip2 解压服务器的回复或 TCP 数据。服务器只压缩部分回复, 所以不以 "BZh" 开头的数据原样返回。
 */
public class BZip2Utils {

    public static byte[] decompress(byte[] data) throws IOException {
        if (data == null || data.length < 3 || data[0] != 'B' || data[1] != 'Z' || data[2] != 'h') {
            return data;
        }
        // The true flag keeps reading across concatenated BZip2 streams instead of stopping after
        // the first one.
        BZip2CompressorInputStream in = new BZip2CompressorInputStream(new ByteArrayInputStream(data), true);
        try {
            // Four times the input size is only a starting capacity; the buffer grows as needed.
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
