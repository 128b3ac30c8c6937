/*
 * Keeps one random UUID per install. The first call to id creates the file if it is absent, reads
 * it, and caches the text in sID so later calls skip the disk. id is synchronized, so concurrent
 * first calls cannot race to create the file.
 */
package com.cymeto.gps_dispatch.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/**
 * 每次安装一个固定的 id(UUID), 第一次使用时写进应用私有目录的文件, 之后从文件读出。
 */
public class Installation {
    private static final String INSTALLATION = "INSTALLATION";
    private static String sID;

    public static synchronized String id(Context context) {
        if (sID == null) {
            File file = new File(context.getFilesDir(), INSTALLATION);
            try {
                if (!file.exists()) writeFile(file);
                // The file is read back even right after writing, so whatever an existing file
                // holds, even nothing, becomes the id.
                sID = readFile(file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
        return sID;
    }

    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            byte[] bytes = new byte[(int) f.length()];
            f.readFully(bytes);
            return new String(bytes, "UTF-8");
        } finally {
            f.close();
        }
    }

    private static void writeFile(File file) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(UUID.randomUUID().toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }
}
