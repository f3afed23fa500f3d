/*
 * Keeps a history of known devices as PLists keyed by UDID when the device info is valid and by
 * decimal ECID otherwise, loaded from .plist files in the .known_devices folder under the save
 * directory and written back by save. Removal is deferred: removeHistory marks an entry with a
 * delete key, getKnownDevices hides it, and save removes its file. A second, in-memory map ties
 * integer hash codes to IMEI strings and is never written to disk.
 */
package com.evmerex.service;

import com.evmerex.fw.CustomDeviceInfo;
import com.evmerex.fw.DeviceInfo;
import com.evmerex.service.enums.PrefKeys;
import com.evmerex.util.FileUtil;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;
import com.evmerex.util.plist.StringElement;
import com.evmerex.util.plist.XMLPListSerializer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Logger;

public class DeviceHistoryService {
	private static Logger log = Logger.getLogger("TinyUmbrella");
	private Map<String, PList> deviceHistoryMap;
	private transient Map<Integer, String> hashcodeToImeiMap;
	private static PreferencesService ps = PreferencesService.getInstance();
	/**
	 * Must stay after ps, since the constructor's load reads the save directory through it.
	 */
	private static DeviceHistoryService _instance = new DeviceHistoryService();

	private DeviceHistoryService() {
		this.deviceHistoryMap = new TreeMap<String, PList>();
		this.hashcodeToImeiMap = new TreeMap<Integer, String>();
		
		load();
	}
	
	private void load() {
		File knownDevDir = getKnownDeviceDirectory();
		
		File[] knownDevices = knownDevDir.listFiles(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				return name.endsWith(".plist");
			}
		});
		// listFiles gives null if the folder cannot be listed; that and an empty folder both leave
		// the history empty.
		if (knownDevices == null || knownDevices.length == 0) {
			return;
		}
		for (File knownDevice : knownDevices) {
			if (knownDevice.getName().equals(".plist")) { knownDevice.delete(); continue; } // file saved without a key
			PList knownDeviceData = JPListUtil.buildPList(knownDevice);
			DeviceInfo info = new DeviceInfo(knownDeviceData);

			// The key comes from the file's content, not its name, so a file saved under an ECID
			// loads under the UDID once the info is valid; two files giving one key keep the later
			// one read.
			if (info.isValid()) deviceHistoryMap.put(info.getUDID(), knownDeviceData);
			else deviceHistoryMap.put(info.getECID(10), knownDeviceData);
		}
	}
	
	/**
	 * Discards unsaved updates and delete marks; the hash-code map is not cleared.
	 */
	public void reload() {
		deviceHistoryMap.clear();
		load();
	}
	
	public void save() {
		File knownDevDir = getKnownDeviceDirectory();
		for (Map.Entry<String, PList> entry : deviceHistoryMap.entrySet()) {
			if (entry.getKey() == null || entry.getKey().length() == 0) continue;
			File save = new File(knownDevDir, entry.getKey() + ".plist");
			// The old file goes first, so a marked entry leaves no file and an entry moved to its
			// UDID leaves no ECID file behind.
			if (save.exists()) {
				save.delete();
			}

			if (entry.getValue().containsKey("delete")) continue; // don't save a deleted device
			
			DeviceInfo info = new DeviceInfo(entry.getValue());
			// An entry kept under its ECID that has become valid is saved under its UDID.
			if (entry.getKey().equals(info.getECID(10))) { // stored under ECID but now valid, save under UDID
				if (info.isValid()) save = new File(knownDevDir, info.getUDID() + ".plist");
			}

			String data = XMLPListSerializer.get().serialize(entry.getValue());

			try {
				FileUtil.writeFile(save.getAbsolutePath(), data.getBytes());			
			} catch (Exception e) {
				log.severe("Could not save device history for [" + entry.getKey() + "] - " + e.getMessage());
			}
		}
	}
	
	private File getKnownDeviceDirectory() {
		File knownDevDir = new File(ps.get(PrefKeys.SAVE_DIRECTORY) + File.separator + ".known_devices");
		if (!knownDevDir.exists()) {
			knownDevDir.mkdirs();
		}
		return knownDevDir;
	}
	
	public static DeviceHistoryService getInstance() {
		return _instance;
	}

	public boolean removeHistory(String udid) {
		PList device = lookupDevice(udid);
		if (device == null) return false;
		
		// The mark lives in the PList until save; a reload before then restores the device.
		device.put("delete", new StringElement(""));
		updateDevice(udid, device);
		return true;
	}
	
	public PList updateDevice(DeviceInfo info) {
		return this.updateDevice(info.isValid() ? info.getUDID() : info.getECID(10), info.getPList());
	}
	
	public PList updateDevice(String udid, PList deviceInfo) {
		DeviceInfo ninfo = new DeviceInfo(deviceInfo);
		// With PREFER_MY_NAMES on and valid info, the name already stored under the ECID key, or
		// else the UDID key, replaces the incoming name before the PList is stored under udid; an
		// ECID entry stays beside the new one. Returns the previous PList for udid, or null.
		if (ps.getBoolean(PrefKeys.PREFER_MY_NAMES) && ninfo.isValid()) { // use my device names?
			if (this.deviceHistoryMap.containsKey(ninfo.getECID(10))) {
				DeviceInfo ginfo = new DeviceInfo(deviceHistoryMap.get(ninfo.getECID(10)));
				ninfo.setDeviceName(ginfo.getDeviceName());
				return this.deviceHistoryMap.put(udid, ninfo.getPList());
			} else if (this.deviceHistoryMap.containsKey(ninfo.getUDID())) {
				DeviceInfo ginfo = new DeviceInfo(deviceHistoryMap.get(ninfo.getUDID()));
				ninfo.setDeviceName(ginfo.getDeviceName());
				return this.deviceHistoryMap.put(udid, ninfo.getPList());
			}
		}
		
		return this.deviceHistoryMap.put(udid, deviceInfo);
	}

	public PList lookupDevice(String udidOrImei) {
		return this.deviceHistoryMap.get(udidOrImei);
	}
	
	public void addDeviceHashcode(int hashcode, String imei) {
		this.hashcodeToImeiMap.put(hashcode, imei);
	}
	
	public String lookupDeviceByHashcode(int hash) {
		return this.hashcodeToImeiMap.get(hash);
	}
	
	public String removeDeviceByHashcode(int hash) {
		return this.hashcodeToImeiMap.remove(hash);
	}
	
	public PList lookupDeviceByIMEI(String imei) {
		for (Map.Entry<String, PList> entry : this.deviceHistoryMap.entrySet()) {
			// Linear scan over all entries, deleted ones included; a miss gives an empty PList,
			// unlike lookupDevice, which gives null.
			if (entry.getValue().containsKey("InternationalMobileEquipmentIdentity")) {
				String limei = entry.getValue().get("InternationalMobileEquipmentIdentity").asString();
				if (limei.equals(imei)) {
					return entry.getValue();
				}
			}
		}
		return new PList(); // empty PList
	}
	
	private Comparator<DeviceInfo> historyComparator = new Comparator<DeviceInfo>() {
		public int compare(DeviceInfo deviceA, DeviceInfo deviceB) {
			return deviceA.getDeviceName().toLowerCase().compareTo(deviceB.getDeviceName().toLowerCase());
		}
	};
	
	public List<DeviceInfo> getKnownDevices() {
		List<DeviceInfo> history = new ArrayList<DeviceInfo>();
		for (Map.Entry<String, PList> entry : this.deviceHistoryMap.entrySet()) {
			if (entry.getValue().containsKey("delete")) continue;
			DeviceInfo info = new DeviceInfo(entry.getValue(), true);
			history.add(info);
		}
		Collections.sort(history, this.historyComparator);
		return history;
	}
	
	public DeviceInfo deviceExists(CustomDeviceInfo cinfo) {
		for (DeviceInfo info : this.getKnownDevices()) {
			// Scans the name-sorted, non-deleted list, so the first ECID match in name order wins;
			// no match gives null.
			if (info.getECID(10).equals(cinfo.getECID(10))) {
				return info;
			}
		}
		return null;
	}
}
