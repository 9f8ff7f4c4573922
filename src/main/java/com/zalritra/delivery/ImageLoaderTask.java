package com.zalritra.delivery;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.ImageView;

import com.zalritra.httprequest.Api;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a POD picture the server holds (GET /delivery/shipments/{id}/upload/{fileId}), keeps it
 * as {fileId}.jpg in the photo folder, where a tap opens it, and shows it in the image view.
 */
public class ImageLoaderTask extends AsyncTask<TaskParam, Void, Bitmap> {

    private final Context context;
    private final ImageView imageView;

    public ImageLoaderTask(Context context, ImageView imageView) {
        this.context = context.getApplicationContext();
        this.imageView = imageView;
    }

    @Override
    protected Bitmap doInBackground(TaskParam... params) {
        TaskParam param = params[0];
        try {
            URL url = new URL(Api.getApiUrl(context) + "/delivery/shipments/" + param.getShipmentId() + "/upload/" + param.getFileId());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(3000);
            connection.setRequestProperty("x-openport-token", param.getToken());
            if (connection.getResponseCode() != 200) {
                return null;
            }
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/");
            dir.mkdirs();
            File file = new File(dir, param.getFileId() + ".jpg");
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
            return BitmapFactory.decodeFile(file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }
}
