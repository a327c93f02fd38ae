package ma.car.ti.module.media.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpUtils {


    private static final String TAG = "Lanvinor";

    /**
     * Matching is case-insensitive, so "HTTP" and "Https" count as well.
     */
    private static final String[] HTTP_SCHEMES = { "http", "https"};

    /**
     * Download the image in a given URL
     * @param url
     * @return the InputStream of the image
     */
    public static InputStream download (String url) {
        HttpClient httpClient =  null;
        HttpGet httpGet = null;
        HttpResponse httpResponse = null;
        HttpEntity httpEntity = null;
        InputStream input = null;
        // A null url returns null without making any request.
        if (url != null) {
            httpClient = new DefaultHttpClient();
            httpGet = new HttpGet(url);
            try {
                httpResponse = httpClient.execute(httpGet);
                httpEntity = httpResponse.getEntity();
                // The stream reads the response body. Nothing here closes it, so the caller owns
                // it. An error status gives null, as a failed request does.
                if (httpResponse.getStatusLine().getStatusCode() < 300) {
                    input = new BufferedInputStream(httpEntity.getContent());
                }
            } catch (IllegalStateException ils) {
                Log.e(TAG, ils.getMessage(), ils);
            } catch (ClientProtocolException e) {
                Log.e(TAG, e.getMessage(), e);
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }

        }
        return input;
    }

    /**
     * Judge the schema is http or https scheme
     * @param schema
     * @return true if the schema is http or https,
     * otherwise false.
     */
    public static boolean isHttpScheme(String schema) {

        if (schema != null) {
            for (String h : HTTP_SCHEMES) {
                if (h.equalsIgnoreCase(schema)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Upload the input stream to a http server
     * @param url
     * @param input
     * @param headers
     * @return the response, or null if the request failed
     */
    public static HttpResponse upload(String url, InputStream input, Map<String, String> headers) {

        HttpResponse response = null;
        HttpClient httpClient = new DefaultHttpClient();
        //创建Httppost对象("只能是post请求方式")
        HttpPost httpPost = new HttpPost(url);

        // headers must not be null. An empty map adds no headers.
        assemblyHttpHeaders(httpPost, headers);
        // A length of -1 marks the content length as unknown. The stream is read only when the
        // request is executed.
        HttpEntity httpEntity = new InputStreamEntity(input, -1);

        httpPost.setEntity(httpEntity);
        try {
            response = httpClient.execute(httpPost);
        } catch (ClientProtocolException e) {
            // On failure the result is null and the input stream is left open for the caller.
            Log.e(TAG, "Protocol exception when posting image. The URL was: " + url, e);
        } catch (IOException e) {
            Log.e(TAG, "IO exception when posting image. The URL was: " + url, e);
        }
        return response;
    }

    /**
     * Assembly the header of a http request
     * @param httpRequest
     * @param headers
     */
    private static void assemblyHttpHeaders (HttpRequest httpRequest, Map<String, String> headers) {

        // setHeader replaces any earlier header of the same name, so each key is sent once.
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            httpRequest.setHeader(entry.getKey(), entry.getValue());
        }

    }
}
