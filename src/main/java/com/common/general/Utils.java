/*
 * Bridges native code and the X5 web view engine. Requests arrive as JSON strings, are wrapped in
 * EngineRequest and EngineResponse, and are passed to an IInvokeResponse handler. Replies go back
 * by running a JavaScript function whose argument is the URI-encoded, then Base64-encoded,
 * response. It also holds the activity, web view and layout set at startup, downloads images on a
 * background task, and forwards pause, resume and permission-result events to callbacks registered
 * under string keys. onCreate and setWebView must run before any invoke call.
 */
package com.common.general;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.widget.RelativeLayout;

import com.alibaba.fastjson.JSONObject;
import com.common.x5.X5WebView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class Utils {
	/**
	 * Default callback name, used when a response carries none.
	 */
	private final static String GLOBAL_FUNCTION_NAME = "__YunYouGameHook__";

	protected static Activity mActivity = null;
	protected static X5WebView webView;
	protected static RelativeLayout layout;

	public static Activity getActivity() {
		return mActivity;
	}

	public static RelativeLayout getLayout() {
		return layout;
	}

	public static void setLayout(RelativeLayout l) {
		layout = l;
	}

	public static void onCreate(Activity a) {
		mActivity = a;
	}

	public static void setWebView(X5WebView w) {
		webView = w;
	}

	public static String encodeURIComponent(String str) {
		try {
			// Mimics JavaScript encodeURIComponent: URLEncoder turns spaces into + and escapes
			// !'()~, which are undone here, e.g. "a b!" becomes "a+b%21" and then "a%20b!".
			return URLEncoder.encode(str, "UTF-8")
					.replaceAll("\\+", "%20")
					.replaceAll("\\%21", "!")
					.replaceAll("\\%27", "'")
					.replaceAll("\\%28", "(")
					.replaceAll("\\%29", ")")
					.replaceAll("\\%7E", "~");
		} catch (UnsupportedEncodingException e) {
			return str;
		}
	}

	public static void invokeEngine(final EngineResponse response) {
		// Posts to the UI thread, so this can be called from any thread.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				String globalFunctionName = response.getGlobalFunctionName();

				globalFunctionName = (globalFunctionName == null ?
						GLOBAL_FUNCTION_NAME : globalFunctionName);
				Log.i("TAG", response.toJSONString());
				String str = Utils.encodeURIComponent(response.toJSONString());
				// After URI encoding the string is pure ASCII, so the default-charset getBytes is
				// unaffected, and the NO_WRAP Base64 result has no quotes or line breaks to break
				// the single-quoted JS literal; reading it needs a Base64 decode, then a URI
				// decode.
				str = globalFunctionName + "('" + new String(Base64.encode(str.getBytes(), Base64.NO_WRAP)) + "');";
				webView.executeJSString(str);
			}
		});
	}

	/**
	 * Parses and runs the handler on the caller's thread, unlike the OnUiThread variant below.
	 */
	public static void invokeEngineExpress(final String engineRequestString, final IInvokeResponse invokeResponse) {
		EngineRequest request = new EngineRequest(engineRequestString);
		EngineResponse response = request.createResponse();

		if (invokeResponse.run(request, response)) {
			Utils.invokeEngine(response);
		} else {
			// 如果不想调用 invokeEngine，但是需要外部调用，必须保证外部有一个通用的方式进行调用
			Log.i("TAG", "invokeResponse.run return false");
		}
	}

	public static void invokeEngineExpressOnUiThread(final String engineRequestString, final IInvokeResponse invokeResponse) {
		// Parsing also happens inside the runnable, so a malformed request string fails on the UI
		// thread.
		mActivity.runOnUiThread(() ->  {
			EngineRequest request = new EngineRequest(engineRequestString);
			EngineResponse response = request.createResponse();

			if (invokeResponse.run(request, response)) {
				Utils.invokeEngine(response);
			} else {
				// 如果不想调用 invokeEngine，但是需要外部调用，必须保证外部有一个通用的方式进行调用
				Log.i("TAG", "invokeResponse.run return false");
			}
		});
	}

	public static JSONObject map2JSONObject(Map<String,String> m) {
		JSONObject o = new JSONObject();
		for (String k : m.keySet()) {
			o.put(k, m.get(k));
		}
		return o;
	}

	/**
	 * Adds sdkErrCode and sdkErrStr to whatever retValue already holds and sends the reply on the
	 * normal path.
	 */
	public static void throwSDKError(EngineResponse response, int sdkError, String sdkErrStr) {
		// 正常回调，并填装 sdkErr 到 response
		response.getRetValue().put("sdkErrCode", sdkError);
		response.getRetValue().put("sdkErrStr", sdkErrStr);

		invokeEngine(response);
	}

	public static String md5(String string) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = md.digest(string.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder(bytes.length * 2);

			for (byte b : bytes) {
				// b & 0xff makes the byte unsigned and values below 0x10 get a leading zero, so
				// every byte gives two hex digits, e.g. -1 becomes "ff" and 5 becomes "05", 32
				// characters in all.
				int i = b & 0xff;
				if (i < 0x10) sb.append('0');
				sb.append(Integer.toHexString(i));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("NoSuchAlgorithmException", e);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException("UnsupportedEncodingException", e);
		}
	}

	public interface DownloadListener {
		void complete(String[] paths, String err);
	}

	public static void downloadImgAsync(String[] urls, DownloadListener listener) {
		List<String> dsts = new ArrayList<String>();
		String rootPath = getActivity().getFilesDir().getPath();
		rootPath += "/app/";
		File cacheDir = new File(rootPath);
		if (!cacheDir.exists()) cacheDir.mkdirs();
		int i = 0;
		for (String url : urls) {
			// The file name is the time plus index plus the lowercased text after the URL's last
			// dot, e.g. index 2 and ".../a.PNG" gives "<millis>-2.png"; with no dot it is the
			// URL's MD5.
			int index = url.lastIndexOf(".");
			String path = "";
			if (index != -1) {
				String suffix = url.substring(index);
				path = rootPath + System.currentTimeMillis()+"-"+i + suffix.toLowerCase();
			} else {
				path = rootPath + md5(url);
			}
			i++;
			dsts.add(path);
		}
		downloadImgAsync(urls, dsts.toArray(new String[0]), listener);
	}

	/**
	 * dsts is matched to urls by position and must be at least as long.
	 */
	public static void downloadImgAsync(String[] urls, String[] dsts, DownloadListener listener) {
		new AsyncTask<String, Integer, String>() {
			@Override
			protected String doInBackground(String... urls) {
				int index = 0;
				// Downloads run one after another; the first failure returns its message, skips
				// the remaining URLs and leaves already written files in place.
				for (String url : urls) {
					String dst = dsts[index++];
					try {
						URL aURL = new URL(url);
						HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
						conn.setConnectTimeout(6 * 1000);
						conn.setDoInput(true);
						conn.setUseCaches(false);
						BufferedInputStream is = new BufferedInputStream(conn.getInputStream());

						OutputStream out = null;
						try {
							File img = new File(dst);
							if (!img.getParentFile().exists()) img.getParentFile().mkdirs();
							out = new FileOutputStream(img);
							byte[] b = new byte[1024];
							int size;
							while ((size = is.read(b)) != -1) {
								out.write(b, 0, size);
							}
							out.close();
						} catch (IOException e) {
							if (out != null) out.close();
							is.close();
							conn.disconnect();
							return "write error url = " + url + ", path = " + dst
									+ ", error = " + e.getLocalizedMessage();
						}
						is.close();
						conn.disconnect();

					} catch (Exception e) {
						// Reached when the URL, connection or input stream fails before writing
						// starts, and the message carries no cause.
						return "download error url = " + url;
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				if (result != null) {
					listener.complete(null, result);
				} else {
					listener.complete(dsts, null);
				}
			}
		}.execute(urls);
	}

	public interface PauseResultCB {
		void onPause();
	}
	/**
	 * Registering a key that is already present replaces its callback.
	 */
	private static HashMap<String, PauseResultCB> hashCBPauseMap = new HashMap<String, PauseResultCB>();

	public static void setPauseResultCB(String key, PauseResultCB cb) {
		hashCBPauseMap.put(key, cb);
	}

	public static void removePauseResultCB(String key) {
		hashCBPauseMap.remove(key);
	}

	public interface ResumeResultCB {
		void onResume();
	}
	private static HashMap<String, ResumeResultCB> hashCBResumeMap = new HashMap<String, ResumeResultCB>();

	public static void setResumeResultCB(String key, ResumeResultCB cb) {
		hashCBResumeMap.put(key, cb);
	}

	public static void removeResumeResultCB(String key) {
		hashCBResumeMap.remove(key);
	}

	/**
	 * Exceptions from a callback are swallowed so the others still run; order follows HashMap
	 * iteration, not registration.
	 */
	public static void onPause() {
		Iterator<Map.Entry<String, PauseResultCB>> iterator = hashCBPauseMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, PauseResultCB> entry = iterator.next();
			try {
				entry.getValue().onPause();
			} catch (Exception e) {
			}
		}
	}

	public static void onResume() {
		Iterator<Map.Entry<String, ResumeResultCB>> iterator = hashCBResumeMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, ResumeResultCB> entry = iterator.next();
			try {
				entry.getValue().onResume();
			} catch (Exception e) {
			}
		}
	}

	public interface RequestPermissionsResultCB {
		void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
	}
	private static HashMap<String, RequestPermissionsResultCB> hashCBMap = new HashMap<String, RequestPermissionsResultCB>();

	public static void setRequestPermissionsResultCB(String key, RequestPermissionsResultCB cb) {
		hashCBMap.put(key, cb);
	}

	public static void removeRequestPermissionsResultCB(String key) {
		hashCBMap.remove(key);
	}

	/**
	 * Every registered callback receives each result, whatever its requestCode; filtering is left
	 * to the callback.
	 */
	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Iterator<Map.Entry<String, RequestPermissionsResultCB>> iterator = hashCBMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, RequestPermissionsResultCB> entry = iterator.next();
			try {
				entry.getValue().onRequestPermissionsResult(requestCode, permissions, grantResults);
			} catch (Exception e) {
			}
		}
	}
}
