/*
 * Computes the great-circle distance between two points given as decimal-degree longitude and
 * latitude text. It applies the haversine formula on a mean earth radius.
 */
package kd.occ.ocbase.common.util.memutil;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class DistanceAndLocationUtil {

	/** 地球平均半径（千米） */
	private static final double EARTH_RADIUS = 6371.0;

	/**
	 * 两个经纬度之间的球面距离，如 "1.23km"
	 */
	public static String getDistance(String longitude1, String latitude1, String longitude2, String latitude2) {
		// Each point is passed as longitude then latitude; unparsable text throws
		// NumberFormatException.
		double lat1 = Math.toRadians(Double.parseDouble(latitude1));
		double lat2 = Math.toRadians(Double.parseDouble(latitude2));
		double dLat = lat2 - lat1;
		double dLon = Math.toRadians(Double.parseDouble(longitude2) - Double.parseDouble(longitude1));
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double km = 2 * EARTH_RADIUS * Math.asin(Math.sqrt(a));
		// The distance is rounded half-up to two places and suffixed with km, so 1.2345 km reads
		// "1.23km".
		return BigDecimal.valueOf(km).setScale(2, RoundingMode.HALF_UP).toPlainString() + "km";
	}
}
