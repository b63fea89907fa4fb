package com.miderio.android.sdk.v1.resync;

import com.miderio.android.sdk.v1.Request;
import com.miderio.android.sdk.v1.MideRioApi;
import com.miderio.android.sdk.v1.MideRioApiException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpMideRioApi implements MideRioApi {
    private final String userAgent;
    private final URI serverUri;

    /**
     * @param serverUri Endpoint to which requests will be made
     * @param userAgent User-Agent header value
     */
    public HttpMideRioApi(URI serverUri, String userAgent) {
        this.serverUri = serverUri;
        this.userAgent = userAgent;
    }

    /**
     * Sends a request to the server and returns the response. Throws {@link MideRioApiException} on failure.
     */
    @Override
    public String exec(Request request) throws MideRioApiException {
        HttpEntity entity = null;

        try {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(buildQueryUrl(request, serverUri.toString()).toString());
            httpGet.setHeader("User-Agent", userAgent);
            
            HttpResponse response = httpClient.execute(httpGet);
            entity = response.getEntity();

            // getContentLength is a long and is -1 when unknown. Zero or negative values fall back
            // to 8192 bytes.
            int capacity = (int) entity.getContentLength();
            if (capacity <= 0) {
                capacity = 8192; // default to a larger initial write size than 32 bytes
            }

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream(capacity);
            entity.writeTo(outputStream);
            outputStream.close();

            // Decoded with the platform default charset.
            return outputStream.toString();
        } catch (Exception e) {
            // Every exception, unchecked ones included, reaches callers wrapped in
            // MideRioApiException.
            throw new MideRioApiException(e);
        } finally {
            // Runs on success and failure alike to release the entity. Errors here are ignored so
            // the original outcome stands.
            if (entity != null) {
                try {entity.consumeContent();}
                catch(IOException ignored){}
            }
        }
    }

    private StringBuilder buildQueryUrl(Request request, String baseUrl) {
        // build request by turning the parameter map entries into GET parameters
        StringBuilder urlBuilder = new StringBuilder(baseUrl);
        // The method always comes first, before the sorted parameters.
        urlBuilder.append("?method=").append(request.getMethod());

        Map<String,Object> params = request.getParams();
        ArrayList<String> keys = new ArrayList<String>(params.keySet());

        // sort the keys so parameters appear in a stable order
        Collections.sort(keys);
        try {
            for(String key : keys){
                Object value = params.get(key);
                // Null values are skipped entirely, key included.
                if(value != null){
                    urlBuilder.append('&').append(URLEncoder.encode(key, "UTF-8")).append('=');

                    // Booleans are sent as 1 or 0. For example, {b=true, a="x"} gives
                    // "?method=m&a=x&b=1".
                    if(value.getClass() == Boolean.class){
                        if((Boolean)value){
                            urlBuilder.append(URLEncoder.encode("1", "UTF-8"));
                        }else{
                            urlBuilder.append(URLEncoder.encode("0", "UTF-8"));
                        }
                    }else{
                        urlBuilder.append(URLEncoder.encode(value.toString(), "UTF-8"));
                    }
                }
            }
        } catch (UnsupportedEncodingException ignored) {}
        
        return urlBuilder;
    }
}
