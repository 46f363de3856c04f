package com.valdedex.engage.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads the picture at a url and stores it in the device's pictures folder
 */
public class R1ImageDownloader extends AsyncTask<String, Void, String> {

    private static final String TAG = R1ImageDownloader.class.getSimpleName();
    private static final int CONNECTION_TIMEOUT = 10000;

    private final Context context;

    public R1ImageDownloader(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected String doInBackground(String... urls) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(urls[0]).openConnection();
            conn.setConnectTimeout(CONNECTION_TIMEOUT);
            conn.setReadTimeout(CONNECTION_TIMEOUT);
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                R1EngageLogger.error(TAG, "Picture download failed with " + conn.getResponseCode());
                return null;
            }
            String name = Uri.parse(urls[0]).getLastPathSegment();
            if (name == null) {
                name = String.valueOf(System.currentTimeMillis());
            }
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir.mkdirs();
            File file = new File(dir, name);
            InputStream in = conn.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } finally {
                out.close();
                in.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            R1EngageLogger.error(TAG, "Picture download failed: " + e.getMessage());
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String path) {
        if (path != null) {
            MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
            R1EngageLogger.info(TAG, "Picture stored at " + path);
        }
    }
}
