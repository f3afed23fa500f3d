/*
 * Singleton that downloads a version plist from a fixed URL, caches it, and answers lookups on it:
 * product types, current desktop versions, device keys and firmware URLs. Every getter calls
 * getData(true), so only the first call, or one made while the cache is empty, goes to the
 * network; a failed or empty fetch throws a RuntimeException.
 */
package com.evmerex.service;

import com.evmerex.util.HttpUtil;
import com.evmerex.util.plist.DictionaryElement;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PElement;
import com.evmerex.util.plist.PList;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

public class AppleWebService {
	private static final AppleWebService _instance = new AppleWebService();
	private static final String APPLE_UPDATE_URL = "https://s.mzstatic.com./version?machineID=";
	
	private PList cachedVersion;
	
	private AppleWebService() {}
	public static AppleWebService getInstance() {
		return _instance;
	}

	private PList getData(boolean useCache) {
		// The cache is used only if its root dictionary has at least one entry, so an empty cached
		// plist is fetched again.
		if (useCache && this.cachedVersion != null) {
			if (this.cachedVersion.getValue().getValue().size() > 0) {
				return this.cachedVersion;
			}
		}
		
		// A failed or empty fetch is reported as an error.
		PList retval = new PList(); // stays empty on exception
		try {
			InputStream is = HttpUtil.getGETStream(APPLE_UPDATE_URL);
			retval = JPListUtil.buildPList(is);
			
			// Stored even when empty; an exception leaves the previous cache untouched.
			this.cachedVersion = retval;
		} catch (Exception e) {
			// Reported below as an empty answer
		}
		if (retval.getValue().getValue().size() == 0) {
			throw new RuntimeException("Unable to fetch versions...");
		}

		return retval;
	}
	
	public DictionaryElement getDFUProductTypes() {
		PList data = getData(true);
		// Assumes the keys exist in the fetched plist.
		return (DictionaryElement)data.getValue().get("MobileDeviceProductTypes").asDict().get("DFU");
	}
	
	public DictionaryElement getRecoveryProductTypes() {
		PList data = getData(true);
		return (DictionaryElement)data.getValue().get("MobileDeviceProductTypes").asDict().get("Recovery");
	}
	
	public String getCurrentMacVersion() {
		PList data = getData(true);
		return data.get("iTunesMacVersion").asString();
	}
	
	public String getCurrentWindowsVersion() {
		PList data = getData(true);
		return data.get("iTunesWindowsVersion").asString();
	}
	
	public Set<String> getDevices() {
		PList data = getData(true);
		return data.get("MobileDeviceMajorVersionsByProductType").asDict().keySet();
	}
	
	public String getCurrentFirmwareUrlForDevice(String device) {
		DictionaryElement ele = getCurrentSoftwareVersions();
		// Slash-separated path under the device key, descending through Unknown, Universal and
		// Restore to FirmwareURL.
		return ele.getPath(device + "/Unknown/Universal/Restore/FirmwareURL").asString();
	}
	
	public DictionaryElement getCurrentSoftwareVersions() {
		PList data = getData(true);
		DictionaryElement dele = (DictionaryElement)data.get("MobileDeviceSoftwareVersionsByVersion");

		Map<String, PElement> elementMap = dele.getValue();
		// Keys are compared as integers, so keys "5", "12" and "9" give 12 where string order
		// would give "9"; a non-numeric key throws NumberFormatException, and an empty map looks
		// up "0".
		int max = 0;
		for (Map.Entry<String, PElement> element : elementMap.entrySet()) {
			String key = element.getKey();

			int curr = Integer.parseInt(key);
			if (curr > max) {
				max = curr;
			}
		}
		return (DictionaryElement)elementMap.get(String.valueOf(max)).get("MobileDeviceSoftwareVersions");
	}
}
