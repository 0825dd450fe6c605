// Stand-in for the host platform: a position the phone reports.
package kd.bos.bill.events;

public class MobLocation {

	private final String longitude;
	private final String latitude;
	private final String cityId;
	private final String addressdetail;

	public MobLocation(String longitude, String latitude, String cityId, String addressdetail) {
		this.longitude = longitude;
		this.latitude = latitude;
		this.cityId = cityId;
		this.addressdetail = addressdetail;
	}

	public String getLongitude() {
		return longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public String getCityId() {
		return cityId;
	}

	public String getAddressdetail() {
		return addressdetail;
	}
}
