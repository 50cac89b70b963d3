/*
 * Holds one map position in millionths of a degree, with a string key IDS used in file names and a
 * numeric cell ID. Positions match when they fall inside a square tolerance window. The cell ID
 * and its eight neighbour IDs let a lookup find every stored position within that window. The
 * value 361000000 in either coordinate marks an unset or unparsable position, which IsNull
 * reports.
 */
package pl.renretra.mycar.cache_communication;

public class CachedMapInfo {
	public int Latitude = 361000000;
	public int Longitude = 361000000;
	/**
	 * Both the half-width of the match window and the cell size used by GetID, in millionths of a
	 * degree.
	 */
	public static int Tolerance = 100; // 10 = 1m, 100 = 10m, 1000 = 100m
	public String IDS;

	public CachedMapInfo(double latitude, double longitude) {
		Latitude = GPSDoubleToInt(latitude);
		Longitude = GPSDoubleToInt(longitude);
		CalcIDS();
	}

	public CachedMapInfo(int latitude, int longitude) {
		Latitude = latitude;
		Longitude = longitude;
		CalcIDS();
	}

	public CachedMapInfo(String filename) {
		// file name: PREFIX_Latitude_Longitude_SUFFIX
		String[] par = filename.split("_", -1);
		try {
			if (par.length != 4)
				throw new Exception();

			Latitude = Integer.decode(par[1]);
			Longitude = Integer.decode(par[2]);
			CalcIDS();
		} catch (Exception e) {
			Latitude = 361000000; // above 360 degrees is an invalid value
			Longitude = 361000000;
		}
	}
	
	private void CalcIDS() {
		IDS = String.valueOf(Latitude) + "_" + String.valueOf(Longitude);
	}

	public boolean IsTheSameMap(int latitude, int longitude) {
		int rLa = Latitude - latitude;
		int rLo = Longitude - longitude;

		// Bounds are strict, so with Tolerance 100 the coordinates must differ by at most 99 on
		// each axis.
		return rLa > -Tolerance && rLa < Tolerance && rLo > -Tolerance
				&& rLo < Tolerance;
	}

	public boolean IsTheSameMap(double latitude, double longitude) {
		int iLat = GPSDoubleToInt(latitude);
		int iLon = GPSDoubleToInt(longitude);

		return IsTheSameMap(iLat, iLon);
	}

	public boolean IsTheSameMap(CachedMapInfo mapInfo) {
		return IsTheSameMap(mapInfo.Latitude, mapInfo.Longitude);
	}

	public boolean IsNull() {
		return Latitude > 360000000 || Longitude > 360000000;
	}

	public long GetID() {
		// For 52229675, 21012229 and Tolerance 100: 522296 * 10000000 + 210122 = 5222960210122.
		return (long) (Latitude / Tolerance) * (1000000000 / Tolerance)
				+ (Longitude / Tolerance);
	}

	public long[] GetNeighborIDs() {
		// Every cell is at least Tolerance wide, so two positions closer than Tolerance lie in the
		// same or an adjacent cell; these nine IDs cover all of them.
		final int midLatID = Latitude / Tolerance;
		final int midLonID = Longitude / Tolerance;
		final long f = 1000000000 / Tolerance; // ID step per latitude cell
		final long[] result = new long[] { midLatID * f + midLonID, // self
				(midLatID - 1) * f + midLonID - 1, // top left
				midLatID * f + midLonID - 1, // left
				(midLatID + 1) * f + midLonID - 1, // bottom left
				(midLatID - 1) * f + midLonID, // top
				(midLatID + 1) * f + midLonID, // bottom
				(midLatID - 1) * f + midLonID + 1, // top right
				midLatID * f + midLonID + 1, // right
				(midLatID + 1) * f + midLonID + 1 // bottom right
		};

		return result;
	}

	public double GetLatitude() {
		return ((double) Latitude) / 1000000;
	}

	public double GetLongitude() {
		return ((double) Longitude) / 1000000;
	}

	private int GPSDoubleToInt(double gpsCoord) { // GPS coordinate * 10^6
		return (int) (gpsCoord * 1000000);
	}
}
