package com.obsano.util;

import android.net.Uri;
import android.util.Log;

import com.obsano.data.PanPhoto;
import com.obsano.data.PanUrlsEnum;
import com.obsano.data.PanUser;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends add or remove requests as form POSTs carrying the session cookie and token. Each method
 * returns true only when the server answers HTTP 200.
 */
public class PanoramioUserAction {

    private static final String TAG = PanoramioUserAction.class.getSimpleName();

    /**
     * actionType becomes a URL path segment, so photo 42 with add=true posts to
     * /do/<actionType>/photo/42/add. Returns false on any IOException or non-200 status.
     */
    public boolean processPhotoAction(PanPhoto panPhoto, String cookie, String actionType, boolean add, String token) {
        boolean result = false;

        String actionStr = add ? "add" : "remove";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(PanUrlsEnum.PANORAMIO + "/do/" + actionType + "/photo/" + String.valueOf(panPhoto.getPhotoId()) + "/" + actionStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            // Chunk length 0 selects the default chunk size, so the body length need not be known
            // before writing.
            connection.setChunkedStreamingMode(0);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Referer", PanUrlsEnum.PANORAMIO_PHOTO + String.valueOf(panPhoto.getPhotoId()));
            connection.setRequestProperty("Cookie", cookie);

            // Form-encoded body, e.g. xsrf_token=<token>&owner_id=7, with values percent-encoded
            // by Uri.Builder.
            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("xsrf_token", token)
                    .appendQueryParameter("owner_id", String.valueOf(panPhoto.getUserId()));
            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            // Reading the response code waits for the reply, bounded by the 15 s connect and 10 s
            // read timeouts.
            result = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "IOException during processPhotoAction.");
        } finally {
            // connection is still null if building the URL or opening the connection threw.
            if (connection != null) {
                connection.disconnect();
            }
        }
        Log.i(TAG, "processPhotoAction: " + String.valueOf(panPhoto.getPhotoId()) + " - result:" + result);
        return result;
    }



    /**
     * Same flow as processPhotoAction, but the path is always favorites/user/<id>/<add|remove> and
     * the body holds only xsrf_token.
     */
    public boolean processUserAction(PanUser panUser, String cookie, boolean add, String token) {
        boolean result = false;

        String actionStr = add ? "add" : "remove";
        HttpURLConnection connection = null;
        try {
            URL url = new URL(PanUrlsEnum.PANORAMIO + "/do/favorites/user/" + String.valueOf(panUser.getUserId()) + "/" + actionStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setChunkedStreamingMode(0);
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setRequestMethod("POST");
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setRequestProperty("Referer", PanUrlsEnum.PANORAMIO_USER + String.valueOf(panUser.getUserId()));
            connection.setRequestProperty("Cookie", cookie);

            Uri.Builder builder = new Uri.Builder()
                    .appendQueryParameter("xsrf_token", token);
            String query = builder.build().getEncodedQuery();

            OutputStream os = connection.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(query);
            writer.flush();
            writer.close();
            os.close();

            result = connection.getResponseCode() == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "IOException during processUserAction.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        Log.i(TAG, "processUserAction: " + String.valueOf(panUser.getUserId()) + " - result:" + result);
        return result;
    }
}
