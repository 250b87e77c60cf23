/*
 * Stores one text file per key in the app's private files directory, using the context given to
 * the first getInstance call. saveLogs replaces a file's whole content, and loadLogs reads it back
 * with its line breaks removed.
 */
package com.velrorex.oversea.sdk.base.log;

import android.content.Context;

import com.velrorex.oversea.sdk.base.EMALog;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class LogSerializer {

    /**
     * Set only by the first getInstance call; contexts passed to later calls are ignored.
     */
    private static Context mContext;
    private static LogSerializer mLogs;

    private LogSerializer() {
    }


    //类初始化时，不初始化这个对象(节省空间)，
    // 等到第一次调用getInstance的时候才会初始化这个对象
    public static synchronized LogSerializer getInstance(Context context) {
        if (mLogs == null) {
            mLogs = new LogSerializer();
            mContext = context;
        }
        return mLogs;
    }

    /**
     * Returns null, not an empty string, when the file doesn't exist; other I/O errors reach the
     * caller after the reader is closed.
     */
    public String loadLogs(String key) throws IOException {
        String data = null;
        BufferedReader reader = null;
        try {
            EMALog.d("key:"+key);
            FileInputStream in = mContext.openFileInput(key);
            reader = new BufferedReader(new InputStreamReader(in));
            String line;
            StringBuilder sb = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            data = sb.toString();
            EMALog.d("data:"+data);
        } catch (FileNotFoundException e) {
            EMALog.w("FileNotFoundException:" + e.getLocalizedMessage());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }

        return data;
    }
    private void delateUserInfo(Context context, String nameFile) throws IOException {
        Writer out = null;
        try {
            // Opening in MODE_PRIVATE truncates the file, so after this it exists but is empty.
            FileOutputStream outputStream = mContext.openFileOutput(nameFile, Context.MODE_PRIVATE);
            out = new OutputStreamWriter(outputStream);
            out.write("");
            EMALog.d("delateUserInfo:" + nameFile);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

    //以key为文件名写入数据,覆盖原有内容
    public void saveLogs(String key, String data) throws IOException {
        Writer out = null;
        try {

            // Saving an empty string leaves an empty file, so a later loadLogs returns an empty
            // string rather than null.
            FileOutputStream outputStream = mContext.openFileOutput(key, Context.MODE_PRIVATE);
            out = new OutputStreamWriter(outputStream);
            out.write(data);
            EMALog.d(data);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }

}
