/*
 * Singleton that ensures a bundles plist is cached as bundles.dat in the .cache folder under the
 * configured save directory. When the file is missing, construction downloads the plist through
 * the first system proxy that has an address, parses it into bundles and writes it back
 * serialized; if the file still does not exist, construction throws a RuntimeException.
 */
package com.evmerex.service;

import com.evmerex.service.enums.PrefKeys;
import com.evmerex.util.FileUtil;
import com.evmerex.util.plist.JPListUtil;
import com.evmerex.util.plist.PList;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BuildManifestService {
	private static Map<String, ByteBuffer> manifestMap = new HashMap<String, ByteBuffer>();	
	private static PreferencesService ps = PreferencesService.getInstance();
	/**
	 * Must stay after ps: static fields initialize in order, and the constructor reads the save
	 * directory through ps.
	 */
	private static BuildManifestService _instance = new BuildManifestService();

	public static BuildManifestService getInstance() {
		return _instance;
	}
	
	private PList bundles;

	private BuildManifestService() {
		this.load();
	}
	
	private void load() {
		File f = new File(ps.get(PrefKeys.SAVE_DIRECTORY) + File.separator + ".cache", "bundles.dat");
		if (!f.exists()) {
			fetchBundles(f);
		}
		
		if (!f.exists()) {
			throw new RuntimeException("Unable to fetch bundles...");
		}
	}
	
	private void fetchBundles(File file) {
		try {
			InputStream is = BuildManifestService.getStream("https://updates.example/downloads/bundles/bundles.plist");
			this.bundles = JPListUtil.buildPList(is);
			
			// Any exception here is printed and swallowed; load then finds no file and throws.
			FileUtil.writeFile(file.getAbsolutePath(), JPListUtil.serialize(this.bundles, true, true));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static InputStream getStream(String url) throws IOException {
		URL latestUrl = new URL(url);
		
		Proxy prox = getProxy(url);
		HttpURLConnection con = (HttpURLConnection)latestUrl.openConnection(prox);
	    con.setDoOutput(true);
	    con.setDoInput(true);
	    con.setInstanceFollowRedirects(true); // auto-handle HTTP 30?
	    con.setUseCaches(false);
	    con.connect();

	    int statusCode = con.getResponseCode();
	    // Any status other than 200 returns null instead of throwing.
	    if (statusCode == HttpURLConnection.HTTP_OK) {
	    	return con.getInputStream();
	    }
		return null;
	}  
	
	private static Proxy getProxy(String url) {
		System.setProperty("java.net.useSystemProxies", "true");
		List<Proxy> l = null;
		try {
			l = ProxySelector.getDefault().select(new URI(url));
		} catch (URISyntaxException e) { e.printStackTrace(); }
		// Returns the first proxy with an address; a DIRECT entry has none, so an all-DIRECT list
		// or a bad URI yields NO_PROXY.
		if (l != null) for (Iterator<Proxy> iter = l.iterator(); iter.hasNext(); ) {
			Proxy proxy = iter.next();
			if (proxy.address() != null) return proxy;
		}
		return Proxy.NO_PROXY;
	}
}
