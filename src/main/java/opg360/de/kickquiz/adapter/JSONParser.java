package opg360.de.kickquiz.adapter;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

/**
 * Talks to the KickQuiz API. Every method returns the reply's JSONObject, or null when the request
 * fails or the reply is no JSON object.
 */
public class JSONParser {

	public JSONParser() {
	}

	// Form fields (POST) or query string (GET), no token
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		return makeHttpRequestWithBearer(url, method, params, null);
	}

	// Form fields (POST) or query string (GET), with "Authorization: Bearer <token>"
	public JSONObject makeHttpRequestWithBearer(String url, String method, List<NameValuePair> params, String bearerToken) {
		return request(url, method, params, "Authorization", bearerToken == null ? null : "Bearer " + bearerToken, false);
	}

	// Token request of a Facebook account: the Facebook access token travels in its own header. An
	// error reply's JSON body is returned too, since the callers read its "error".
	public JSONObject makeHttpRequestWithFacebookX(String url, String method, List<NameValuePair> params, String facebookAccessToken) {
		return request(url, method, params, "X-Facebook-Token", facebookAccessToken, true);
	}

	// A JSON body, with "Authorization: Bearer <token>"
	public JSONObject makeJSONRequest(String url, String method, JSONObject body, String bearerToken) {
		return send(url, method, "application/json; charset=utf-8", body.toString(), "Authorization", "Bearer " + bearerToken, false);
	}

	private JSONObject request(String url, String method, List<NameValuePair> params, String header, String headerValue, boolean withErrorBody) {
		String form = "";
		try {
			if (params != null) {
				for (NameValuePair param : params) {
					form += (form.isEmpty() ? "" : "&") + URLEncoder.encode(param.getName(), "UTF-8") + "="
							+ URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8");
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}
		if ("GET".equals(method)) {
			return send(form.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + form, method, null, null, header, headerValue, withErrorBody);
		}
		return send(url, method, "application/x-www-form-urlencoded; charset=utf-8", form, header, headerValue, withErrorBody);
	}

	private JSONObject send(String url, String method, String contentType, String body, String header, String headerValue, boolean withErrorBody) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod(method);
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(30000);
			connection.setRequestProperty("Accept", "application/json");
			if (headerValue != null) {
				connection.setRequestProperty(header, headerValue);
			}
			if (body != null) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type", contentType);
				OutputStream out = connection.getOutputStream();
				out.write(body.getBytes("UTF-8"));
				out.close();
			}
			int code = connection.getResponseCode();
			InputStream in = code < 400 ? connection.getInputStream() : withErrorBody ? connection.getErrorStream() : null;
			if (in == null) {
				return null;
			}
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				reply.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(reply.toString("UTF-8"));
		} catch (IOException | JSONException e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}
}
