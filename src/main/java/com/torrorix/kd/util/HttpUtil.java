/*
 * Builds server URLs and performs blocking HTTP GET and POST calls that return the response body
 * as a UTF-8 string. The page fetchers add a path to the base URL and call get, while the image
 * and data URL builders only return a string. get and post pass their URL through resolve and then
 * hand the request to execute. execute creates a new client for each call and turns a failure or a
 * non-200 status into an empty string.
 */
package com.torrorix.kd.util;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 服务器接口工具类
 */
public class HttpUtil {
	/**
	 * Every URL built below is this base plus a relative path, and resolve may later swap its
	 * scheme and host.
	 */
	private static final String baseUrl = "http://203.0.113.10/mobileKD/";

	/** 品牌页面 */
	private static final String brandPagePath = "brandpage.aspx";

	/** 获取品牌LOGO */
	private static final String logoPath = "kdimg/brand/LOGO.png";

	/** 钥匙页面 */
	private static final String keyPagePrefix = "keypage.aspx?brandid=";

	/** 获取钥匙图标 */
	private static final String keyIconPath = "kdimg/key/keyID.png";

	/** 钥匙数据版本页面 */
	private static final String keyVersionPagePath = "keyverpage.aspx";

	/** 钥匙数据详情页面 */
	private static final String keyDetailPrefix = "keydetailpage.aspx?keyid=";

	/** 获取钥匙数据 */
	private static final String keyDataPath = "kdimg/codeData/KeyID.bin";

	/**
	 * 获取品牌页面
	 * 
	 * @return 品牌页面
	 */
	public static String getBrandPage() {
		return get(baseUrl + brandPagePath);
	}

	/**
	 * 获取品牌LOGO图片URL
	 * 
	 * @param logoId LOGO的ID编号
	 * @return 品牌LOGO图片URL
	 */
	public static String getLogoUrl(int logoId) {
		// replaceAll reads the placeholder as a regex and replaces every occurrence, so logoId 7
		// yields the base URL followed by kdimg/brand/7.png.
		return (baseUrl + logoPath).replaceAll("LOGO", String.valueOf(logoId));
	}

	/**
	 * 获取指定品牌的钥匙页面
	 * 
	 * @param brandId 品牌ID
	 * @return 指定品牌的钥匙页面
	 */
	public static String getKeyPage(int brandId) {
		return get(baseUrl + keyPagePrefix + brandId);
	}

	/**
	 * 获取钥匙图标URL
	 * 
	 * @param keyIconId 钥匙图标ID
	 * @return 钥匙图标URL
	 */
	public static String getKeyIconUrl(int keyIconId) {
		return (baseUrl + keyIconPath).replaceAll("keyID", String.valueOf(keyIconId));
	}

	/**
	 * 获取钥匙数据URL
	 * 
	 * @param keyId 钥匙ID
	 * @return 钥匙数据URL
	 */
	public static String getKeyDataUrl(int keyId) {
		return (baseUrl + keyDataPath).replaceAll("KeyID", String.valueOf(keyId));
	}

	/**
	 * 服务器设置: with the system property kd.server set (e.g. http://127.0.0.1:8088), every request
	 * goes to that server, path unchanged; unset, the URLs stay as the code writes them.
	 */
	public static String resolve(String url) {
		String server = System.getProperty("kd.server");
		if (server == null || url == null) {
			return url;
		}
		// Only the leading scheme and host (with any port) up to the first slash is replaced, so
		// the path, such as /mobileKD/brandpage.aspx, is kept as it is.
		return url.replaceFirst("^https?://[^/]+", server);
	}

	/**
	 * 发送Get请求,得到返回的响应内容
	 * 
	 * @param url Get请求的URL地址
	 * @return http的Get请求响应内容
	 */
	public static String get(String url) {
		HttpUriRequest request = new HttpGet(resolve(url));
		return execute(request);
	}

	/**
	 * 用Post方式发送数据,参数以UTF-8编码
	 * 
	 * @param url Post提交的URL地址
	 * @param paralist 需要提交的参数列表
	 * @return Post请求响应内容
	 */
	public static String post(String url, List<? extends NameValuePair> paralist) {
		String result = "";

		// A null or empty URL returns an empty string without sending anything.
		if (url == null || "".equals(url)) {
			return result;
		}

		HttpPost request = new HttpPost(resolve(url));
		try {
			// Parameters go out as a form-urlencoded body, and if the encoding is rejected the
			// method returns the empty string.
			HttpEntity param = new UrlEncodedFormEntity(paralist, "UTF-8");
			request.setEntity(param);
			result = execute(request);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 执行请求
	 * 
	 * @param request 请求对象
	 * @return 请求响应内容
	 */
	private static String execute(HttpUriRequest request) {
		String result = "";
		try {
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			// Both the connect timeout and the socket read timeout are 10 seconds, and a timeout
			// surfaces as an IOException that yields an empty string.
			HttpConnectionParams.setConnectionTimeout(params, 10 * 1000);
			HttpConnectionParams.setSoTimeout(params, 10 * 1000);
			HttpResponse response = client.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			// Any status other than 200 leaves the result empty, so callers cannot tell an error
			// status from an empty body.
			if (HttpStatus.SC_OK == statusCode) {
				HttpEntity entity = response.getEntity();
				result = EntityUtils.toString(entity, HTTP.UTF_8);
			}
			client.getConnectionManager().shutdown();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 判断网络是否可用
	 * 
	 * @param context 上下文
	 * @return 当前活动网络已连接时返回true
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// unavailable.
		return info != null && info.isConnected();
	}
}
