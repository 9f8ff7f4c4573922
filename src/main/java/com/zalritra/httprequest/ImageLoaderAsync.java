/*
 * Downloads one expense photo on a background thread and stores it as a JPEG file. It requests the
 * photo from the API base URL with the user's token and decodes the bytes into a bitmap. It writes
 * that bitmap under the photo directory and returns the file, or null on failure. onPostExecute
 * hands the result to the listener on the main thread, if one was set.
 */
package com.zalritra.httprequest;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import com.zalritra.bean.OPUserInfo;
import com.zalritra.delivery.TaskParam;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageLoaderAsync extends AsyncTask<TaskParam, Void, File> {
    /**
     * Built from the external storage root when the task is created; nothing here creates the
     * directory, so it must already exist for the file to be written.
     */
    private String PicDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/openport/photo/";
    private ImageLoaderAsynListener listener;
    private String fileName;
    private String expenseId;
    private Context mContext;

    public ImageLoaderAsync(Context context, String fileName, String expenseId)

    {
        this.mContext = context;
        this.fileName = fileName;
        this.expenseId = expenseId;
    }

    public void setListener(ImageLoaderAsynListener listener) {
        this.listener = listener;
    }

    @Override
    protected File doInBackground(TaskParam... params) {
        return loadImageFile(expenseId, fileName, OPUserInfo.getToken(mContext));
    }

    private File loadImageFile(String expenseId, String fileName, String apiToken) {
        String url = Api.getApiUrl(mContext);
        String API_SHIPMENT_ATTACHMENT_URL = "/delivery/expense/pic/get/";

        URL getURL;
        try {
            getURL = new URL(url + API_SHIPMENT_ATTACHMENT_URL + expenseId);
            System.out.println("IKT-load-expense-photo-url: "+ url + API_SHIPMENT_ATTACHMENT_URL + expenseId);
            HttpURLConnection connection = (HttpURLConnection) getURL
                    .openConnection();
            connection.setRequestMethod("GET");
            connection.addRequestProperty("x-openport-token", apiToken);
            connection.addRequestProperty("Accept", "application/json");
            // The connect timeout is a fixed 3 seconds here rather than a value from
            // Api.getApiConTimeout.
            connection.setConnectTimeout(3000);
            connection.connect();
            InputStream is = connection.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len1 = 0;
            // Reads in 1 KB chunks until read returns -1, holding the whole body in memory before
            // decoding.
            while ((len1 = is.read(buffer)) != -1) {
                baos.write(buffer, 0, len1);
            }
            byte[] bs = baos.toByteArray();

            baos.close();
            is.close();
            // decodeByteArray returns null for bytes it cannot decode. The compress call below
            // then throws, and the outer catch turns that into a null result.
            Bitmap bitmap = decodeBitmapByArray(bs);

            File file = new File(PicDir, fileName);
            try {
                // A failure here is only logged. If the file cannot be created, opening the stream
                // next throws FileNotFoundException and the method returns null.
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                FileOutputStream out = new FileOutputStream(file);
                // The same File is returned whether or not compress reports success.
                if (bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                    out.flush();
                    out.close();
                    return file;
                } else {
                    return file;
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return null;
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    private Bitmap decodeBitmapByArray(byte[] bs) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        int w = bs.length;
        options.inJustDecodeBounds = false;
        options.inDither = false;
        options.inPurgeable = true;
        if (Build.VERSION.SDK_INT >= 4) {
            // RGB_565 stores 2 bytes per pixel without alpha, so a 1000 by 800 photo takes 1.6 MB
            // instead of 3.2 MB at ARGB_8888.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        return BitmapFactory.decodeByteArray(bs, 0, w, options);
    }

    @Override
    protected void onPostExecute(File file) {
        // A cancelled task reports null to the listener instead of the file.
        if (isCancelled()) file = null;
        if (listener != null) {
            listener.onImageLoaded(file);
        }
    }

    public interface ImageLoaderAsynListener {
        public void onImageLoaded(File file);
    }


}
