/*
 * Decompresses gzip response bodies itself and otherwise leaves parsing to StringRequest, so
 * listeners get plain text either way.
 */
package utils;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * A StringRequest for the table downloads: it asks for a gzipped body and gunzips a body whose
 * Content-Encoding is gzip. Any other body is read as StringRequest reads it.
 */
public class GZipRequest extends StringRequest {

    public GZipRequest(String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(url, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();
        // Setting Accept-Encoding by hand stops HttpURLConnection from decompressing the body
        // transparently, so parseNetworkResponse has to do it. The map is built fresh, so these
        // are the only headers this request adds.
        headers.put("Accept-Encoding", "gzip");
        return headers;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        // A missing header gives null, which equalsIgnoreCase treats as no match, so that body
        // goes to StringRequest unchanged.
        if (!"gzip".equalsIgnoreCase(response.headers.get("Content-Encoding"))) {
            return super.parseNetworkResponse(response);
        }
        try {
            GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(response.data));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 8 KiB chunks until read returns -1, holding the whole decompressed body in
            // memory.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            // The charset comes from Content-Type, with Volley's default when none is named.
            String parsed = new String(out.toByteArray(), HttpHeaderParser.parseCharset(response.headers));
            return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (IOException e) {
            // A corrupt gzip stream or an unknown charset both throw IOException, so they reach
            // the error listener as a ParseError.
            return Response.error(new ParseError(e));
        }
    }
}
