/*
 * Sends form-encoded POSTs and returns either the body text or that text parsed as a JSON array.
 * The doPost overloads parse what doSubmit returns, doSubmit puts the apiURL string in front of
 * the method name, and post does the HTTP exchange. Every failure comes back as null instead of an
 * exception: a network error, a status other than 200 or unparsable JSON. doPost also returns null
 * for an empty array, so for callers null means both "no rows" and "failed". isNet only looks at
 * the device's network state.
 */
package com.dalrarel.common.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dalrarel.dasi.student.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Calls the service API: a form-encoded UTF-8 POST to the apiURL setting plus the method name.
 */
public class HttpUtil {

	public static JSONArray doPost(Context context, String method) {
		// Null params produce an empty request body.
		return doPost(context, method, null);
	}

	/** The answer as a JSON array; null on failure or when it holds no rows. */
	public static JSONArray doPost(Context context, String method, Map<String, String> params) {
		String text = doSubmit(context, method, params);
		if (text == null) {
			return null;
		}
		try {
			JSONArray rows = new JSONArray(text);
			// For example, a body of "[]" parses to an array of length 0 and is returned as null.
			return rows.length() > 0 ? rows : null;
		} catch (JSONException e) {
			return null;
		}
	}

	/** The trimmed answer text; null on failure. */
	public static String doSubmit(Context context, String method, Map<String, String> params) {
		// The two strings are joined with no separator added, so apiURL has to end exactly where
		// the method name begins.
		return post(context.getString(R.string.apiURL) + method, params);
	}

	/** POSTs the params form-encoded to a whole URL; the trimmed answer text, null on failure. */
	public static String post(String url, Map<String, String> params) {
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> e : params.entrySet()) {
					// Puts an '&' before every pair except the first, in the map's own iteration
					// order. For example, a=1 and b="x y" give "a=1&b=x+y", because URLEncoder
					// encodes a space as '+'.
					if (body.length() > 0) {
						body.append('&');
					}
					String value = e.getValue() == null ? "" : e.getValue();
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(value, "UTF-8"));
				}
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			// Waits up to 10 s to connect and 30 s for data; a timeout throws an IOException,
			// which is caught below and returns null.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// Every other status, other 2xx codes included, returns null without reading the body.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			// Trimming removes surrounding whitespace such as a trailing newline, which would
			// otherwise break exact comparisons of the answer, like the check for "paid".
			return bytes.toString("UTF-8").trim();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every path, including the early return for a status that is not 200.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static boolean isNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		// A missing ConnectivityManager and having no active network both give false.
		return info != null && info.isConnected();
	}
}
