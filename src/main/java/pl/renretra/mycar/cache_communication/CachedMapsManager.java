/*
 * Keeps an in-memory index of cached map positions keyed by cell ID and resolves a requested
 * position to the stored entry within tolerance. That entry's IDS then names the bitmap files read
 * or written through Caches. Every public method rejects positions marked invalid before
 * searching.
 */
package pl.renretra.mycar.cache_communication;

import android.graphics.Bitmap;

import java.util.Dictionary;
import java.util.Hashtable;

public class CachedMapsManager {

	private static Dictionary<Long, CachedMapInfo> Maps = new Hashtable<Long, CachedMapInfo>();

	/**
	 * Probes the nine cells around the position and returns the first stored entry within
	 * tolerance, or null.
	 */
	private static CachedMapInfo FindCachedMap(CachedMapInfo mapInfo) {

		CachedMapInfo mi;

		for (long nID : mapInfo.GetNeighborIDs()) {
			mi = Maps.get(nID);
			if (mi != null && mi.IsTheSameMap(mapInfo)) {
				return mi;
			}
		}

		return null;
	}

	public static boolean IsMapCached(CachedMapInfo mapInfo) {
		if (!mapInfo.IsNull()) {
			if (FindCachedMap(mapInfo) != null)
				return true;
		}

		return false;
	}

	public static boolean AddMapInfo(CachedMapInfo mapInfo) {
		// if map cached - do nothing and return
		if (!mapInfo.IsNull() && !IsMapCached(mapInfo)) {
			Maps.put(mapInfo.GetID(), mapInfo);
			return true;
		}
		return false;
	}

	public static boolean AddMap(CachedMapInfo mapInfo, Bitmap bmp) {
		if (mapInfo.IsNull())
			return false;

		CachedMapInfo mi = FindCachedMap(mapInfo);

		// Reusing the found entry's IDS writes to that entry's file name instead of creating a
		// second file for a nearby position.
		if (mi != null) { // old map in cache; update map!
			Caches.GetCaches().SaveMapToFile("MAP_" + mi.IDS, bmp);
		} else {
			// new map; add to cache
			Caches.GetCaches().SaveMapToFile("MAP_" + mapInfo.IDS, bmp);
			Maps.put(mapInfo.GetID(), mapInfo);
		}

		return true;
	}

	public static Bitmap GetSmallMap(CachedMapInfo mapInfo) {
		Bitmap result = null;
		CachedMapInfo mi;

		if (!mapInfo.IsNull()) {
			mi = FindCachedMap(mapInfo);
			if (mi != null) {
				result = Caches.GetCaches().GetBitmap("MAS_" + mi.IDS);
			}
		}

		return result;
	}

	public static Bitmap GetMap(CachedMapInfo mapInfo) {
		Bitmap result = null;
		CachedMapInfo mi;

		if (!mapInfo.IsNull()) {
			mi = FindCachedMap(mapInfo);
			if (mi != null) {
				result = Caches.GetCaches().GetBitmap("MAN_" + mi.IDS);
			}
		}

		return result;
	}
}
