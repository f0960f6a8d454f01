package com.torrorix.kd.util;

import com.amap.api.maps2d.model.LatLng;

/**
 * 坐标转换:GCJ-02(国测局坐标,高德地图使用)与WGS-84之间的换算
 */
public class GeoTransform {

	private static final double PI = Math.PI;
	/** 克拉索夫斯基椭球长半轴 */
	private static final double A = 6378245.0;
	/** 椭球偏心率的平方 */
	private static final double EE = 0.00669342162296594323;

	/**
	 * 由两个坐标值构造坐标点(第一个为纬度)
	 */
	public static LatLng toLatLng(double latitude, double longitude) {
		// Argument order matters: LatLng takes latitude first.
		return new LatLng(latitude, longitude);
	}

	/**
	 * GCJ-02坐标转换为WGS-84坐标(减去该点的偏移量,中国境外不偏移)
	 * 
	 * @param gcj GCJ-02坐标
	 * @return WGS-84坐标
	 */
	public static LatLng gcj02ToWgs84(LatLng gcj) {
		double lat = gcj.latitude;
		double lng = gcj.longitude;
		// Outside the box 72.004~137.8347 E, 0.8293~55.8271 N, GCJ-02 adds no offset, so the point
		// comes back unchanged.
		if (outOfChina(lat, lng)) {
			return new LatLng(lat, lng);
		}
		// The offset is evaluated at the GCJ-02 point rather than at the unknown WGS-84 point. One
		// subtraction is therefore close but not exact.
		double dLat = transformLat(lng - 105.0, lat - 35.0);
		double dLng = transformLng(lng - 105.0, lat - 35.0);
		double radLat = lat / 180.0 * PI;
		double magic = Math.sin(radLat);
		magic = 1 - EE * magic * magic;
		double sqrtMagic = Math.sqrt(magic);
		// These turn the offsets from metres into degrees on the Krasovsky ellipsoid. Latitude
		// uses the meridian radius; longitude uses the parallel radius, scaled by cos(lat).
		dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * PI);
		dLng = (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * PI);
		return new LatLng(lat - dLat, lng - dLng);
	}

	private static boolean outOfChina(double lat, double lng) {
		return lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271;
	}

	private static double transformLat(double x, double y) {
		double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0;
		ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0;
		return ret;
	}

	private static double transformLng(double x, double y) {
		double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
		ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0;
		ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0;
		ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0;
		return ret;
	}
}
