/*
 * Volley request fixed to POST that sends the given JSON body and passes the parsed JSON reply or
 * the error to the supplied listeners. It also replaces Volley's default header set with the
 * caller's map.
 */
package ma.car.ti.module.location.tracker.backend;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.Map;

import org.json.JSONObject;

/**
 * Posts a JSON body to the Carma API with the entry point's headers.
 */
public class CarmaJsonObjectRequest extends JsonObjectRequest {

	private final Map<String, String> headers;

	public CarmaJsonObjectRequest(String url, JSONObject body, Map<String, String> headers,
			Response.Listener<JSONObject> onResponse, Response.ErrorListener onErrorResponse) {
		super(Request.Method.POST, url, body, onResponse, onErrorResponse);
		this.headers = headers;
	}

	@Override
	public Map<String, String> getHeaders() {
		// Returns the stored map itself rather than a copy, so edits the caller makes later show
		// up whenever Volley next reads the headers.
		return headers;
	}
}
