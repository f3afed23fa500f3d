package com.evmerex.util;

import com.sun.jna.Platform;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;

public abstract class FileUtil
{
	private static Logger log = Logger.getLogger("FileUtil");

	/**
	 * The Windows directory, read from the registry
	 */
	private static String WINPATH = "";

	public static void main(String[] args)
	{
		FileUtil.setHostsEntry("127.0.0.1 gs.apple.com", false);
	}

	public static File findShshDir()
	{
		String home = "";
		if(Platform.isMac())
			home = System.getenv("HOME");
		else if(Platform.isWindows())
			home = System.getenv("USERPROFILE");
		else if(Platform.isLinux())
			home = System.getProperty("user.home");

		File homeDir = new File(home);
		if(homeDir.exists())
		{
			File shshDir = new File(homeDir, ".shsh");
			shshDir.mkdirs();

			if(!shshDir.exists())
				throw new RuntimeException("Unable to create local SHSH directory!");

			return shshDir;
		}

		// If the platform's home variable is unset or names a missing directory, this falls back
		// to user.home without creating the directory.
		return new File(System.getProperty("user.home") + File.separator + ".shsh");
	}

	public static File backupFile(File file)
	{
		int i = 0;
		// Backup names count up from 0 and take the first unused one. For example, with a.0.bak
		// and a.1.bak present, the result is a.2.bak.
		File bakFile = new File(file.getAbsolutePath() + "." + i++ + ".bak");
		while(bakFile.exists())
			bakFile = new File(file.getAbsolutePath() + "." + i++ + ".bak");

		// We try to create backup files; null when the copy fails
		return fileCopy(file, bakFile) ? bakFile : null;
	}

	public synchronized static File getHostsFile()
	{
		File hosts = null;
		if(Platform.isMac() || Platform.isLinux())
			hosts = new File("/etc/hosts");
		else if(Platform.isWindows())
		{
			// The registry is read once and the result is cached in WINPATH. The synchronized
			// modifier keeps two first calls from both reading it.
			WINPATH = (WINPATH == null || WINPATH.length() == 0) ? (Platform.isWindows() ? Advapi32Util.registryGetStringValue(WinReg.HKEY_LOCAL_MACHINE, "SOFTWARE\\Microsoft\\Windows NT\\CurrentVersion", "PathName") : "") : WINPATH;
			hosts = new File(WINPATH + "\\system32\\drivers\\etc\\hosts");
		}
		return hosts;
	}

	/**
	 * Adds or removes the host entry specified
	 *
	 * @param entry
	 * the host info to add or remove
	 * @param active
	 * if true, then we are adding a host entry, otherwise we
	 * are removing one (if it exists)
	 * @return
	 * true if successful, false otherwise
	 */
	public synchronized static boolean setHostsEntry(String entry, boolean active)
	{
		boolean setWrite = true;
		File hosts = null;

		try
		{
			if(entry == null)
				throw new IllegalArgumentException("Entry must be 'override-host old-host'");

			String[] vals = entry.trim().split("\\s+");
			if(vals == null || vals.length != 2)
				throw new IllegalArgumentException("Entry must be 'override-host old-host'");

			hosts = getHostsFile();

			if(hosts == null || !hosts.exists())
				throw new RuntimeException("Unable to find hosts file!");

			File ohosts = new File(hosts.getParentFile(), "hosts.umbrella");
			// The rewrite reads from this copy, so the copy must be complete before the hosts file
			// is truncated by the writer below.
			if(!fileCopy(hosts, ohosts))
				throw new IOException("Unable to copy hosts file!");

			// Write permission is granted only for the rewrite and taken back in the finally
			// block, using the flag recorded here.
			setWrite = hosts.canWrite();
			if(!setWrite)
				hosts.setWritable(true, false);

			// Read from the backup copy and rewrite the hosts file
			BufferedReader br = new BufferedReader(new FileReader(ohosts));
			BufferedWriter bw = new BufferedWriter(new FileWriter(hosts));
			String line;
			String key = vals[0];
			String value = vals[1];
			boolean entryAdded = false;
			String ncline, match = "^" + key + "\\s+" + value;// Match for the line we want.
			// The key and value go into the regex unquoted, so dots in an address or host match
			// any character.
			while((line = br.readLine()) != null)
			{
				// How each line is handled:
				// 1.) A matching entry (commented or not) is set according to the active flag
				// 2.) Other uncommented lines mentioning the host are commented out
				// 3.) Everything else is copied as is
				if(line.startsWith("#"))
				{
					// Line already commented, check to see if we match & uncomment
					ncline = line.substring(1);
					if(ncline.matches(match))
					{
						// Only the first matching entry is written. Later duplicates are dropped
						// from the output because of the continue.
						if(!entryAdded)
						{
							if(!active)
								bw.append(line);
							else
								bw.append(ncline);
							bw.newLine();
							entryAdded = true;
						}
						continue;
					}
				}
				else
				{
					if(line.matches(match))
					{
						// Line not commented so we comment it out if the flag is not set
						if(!active)
							bw.append("#");
						// The line falls through to the shared append, so a leading "#" written
						// above turns it into a commented copy.
						entryAdded = true;
					}
					else if(line.contains(value))
					{
						// do entry positioning here
						bw.append("#");
						bw.append(line);
						bw.newLine();

						// When adding, the new entry goes right after the first conflicting line
						// it replaces, keeping its position in the file.
						if(active && !entryAdded)
						{
							bw.append(entry);
							bw.newLine();
							entryAdded = true;
						}

						continue;
					}
				}

				bw.append(line);
				bw.newLine();
			}

			// With no match anywhere, the entry is appended at the end. When removing, it is
			// appended as a commented line, so later calls find it.
			if(!entryAdded)
			{
				if(!active)
					bw.append("#");
				bw.append(entry);
				bw.newLine();
			}

			bw.close();
			br.close();
		}
		catch(Exception e)
		{
			// Any failure, including a bad entry format, reports false and skips the DNS flush.
			return false;
		}
		finally
		{
			// This runs on both success and failure, so a hosts file that was read-only before the
			// call is read-only again afterwards.
			if(!setWrite && hosts != null)
				hosts.setWritable(false, false);
		}

		// Flush the DNS cache
		NetUtil.flushDns();
		return true;
	}

	private static final String TEMP_DIR_PREFIX = "tmp-mgr-";

	private static File sTmpDir = null;

	/**
	 * When the class loads, it removes temp directories left by earlier runs. A directory whose
	 * .lck sibling still exists belongs to a live process and is kept.
	 */
	static
	{
		FileFilter tmpDirFilter = new FileFilter()
		{
			public boolean accept(File pathname)
			{
				return (pathname.isDirectory() && pathname.getName().startsWith(TEMP_DIR_PREFIX));
			}
		};

		String tmpDirName = System.getProperty("java.io.tmpdir");
		File tmpDir = new File(tmpDirName);
		File[] tmpFiles = tmpDir.listFiles(tmpDirFilter);
		// listFiles returns null if the temp directory cannot be listed, and the loop would then
		// throw during class initialization.
		for(File tmpFile : tmpFiles)
		{
			File lockFile = new File(tmpFile.getParent(), tmpFile.getName() + ".lck");
			if(!lockFile.exists())
			{
				Logger.getLogger("default").log(Level.FINE, "TempFileManager::deleting old temp directory " + tmpFile);
				try
				{
					recursiveDelete(tmpFile);
				}
				catch(IOException ex)
				{
					Logger.getLogger("default").log(Level.INFO, "TempFileManager::unable to delete " + tmpFile.getAbsolutePath());
					ByteArrayOutputStream ostream = new ByteArrayOutputStream();
					ex.printStackTrace(new PrintStream(ostream));
					Logger.getLogger("default").log(Level.FINE, ostream.toString());
				}
			}
		}
	}

	public static File createTempFile(String prefix, String suffix) throws IOException
	{
		if(sTmpDir == null)
		{
			String tmpDirName = System.getProperty("java.io.tmpdir");
			// createTempFile is used only to reserve a unique name. The file is deleted next so a
			// directory can be made under that name.
			File tmpDir = File.createTempFile(TEMP_DIR_PREFIX, ".tmp", new File(tmpDirName));

			tmpDir.delete();

			// create lock file to indicate currently in use
			File lockFile = new File(tmpDirName, tmpDir.getName() + ".lck");
			lockFile.createNewFile();
			// The lock goes away at exit, which lets a later run delete this directory.
			lockFile.deleteOnExit();

			if(!tmpDir.mkdirs())
				throw new IOException("Unable to create temporary directory:" + tmpDir.getAbsolutePath());
			sTmpDir = tmpDir;
		}

		return File.createTempFile(prefix, suffix, sTmpDir);
	}

	public static File createTempFile(InputStream is)
	{
		return createTempFile(is, null);
	}

	/**
	 * Returns null on a null stream or any I/O error. The file is removed at JVM exit.
	 */
	public static File createTempFile(InputStream is, String suffix)
	{
		try
		{
			if(is == null)
				throw new Exception("Stream was null!");

			File lib = createTempFile("_futil", suffix);
			lib.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(lib);
			byte[] buf = new byte[8192];
			int count;
			// A read returning 0 also ends the copy, the same as end of stream.
			while((count = is.read(buf, 0, buf.length)) > 0)
				fos.write(buf, 0, count);

			try
			{
				fos.close();
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}

			try
			{
				is.close();
			}
			catch(Exception ee)
			{
				ee.printStackTrace();
			}

			return lib;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	public static File createTempFile(byte[] buf)
	{
		return createTempFile(new ByteArrayInputStream(buf));
	}

	public static void fileMove(File from, File to)
	{
		// The source is deleted only once the copy succeeded.
		if(fileCopy(from, to))
			from.delete();
	}

	/**
	 * Errors are logged and give false.
	 */
	public static boolean fileCopy(File src, File dst)
	{
		try
		{
			if(dst.exists())
				dst.delete();

			// The whole file is held in one array, so sizes over Integer.MAX_VALUE do not fit.
			byte[] bytes = new byte[(int)src.length()];
			FileInputStream fis = new FileInputStream(src);
			fis.read(bytes);
			fis.close();

			FileOutputStream fos = new FileOutputStream(dst);
			fos.write(bytes);
			fos.flush();
			fos.close();
			return true;
		}
		catch(Exception e)
		{
			log.severe(e.getMessage());
			return false;
		}
	}

	public static byte[] readFile(String f)
	{
		return readFile(new File(f));
	}

	/**
	 * A missing file is created empty, so the result is a zero-length array rather than null. Null
	 * means an I/O error.
	 */
	public static byte[] readFile(File f)
	{
		byte[] bytes;

		try
		{
			if(!f.exists())
				f.createNewFile();

			bytes = new byte[(int)f.length()];
			FileInputStream fis = new FileInputStream(f);
			fis.read(bytes);
			fis.close();
		}
		catch(Exception e)
		{
			bytes = null;
		}
		return bytes;
	}

	public static byte[] gunzip(byte[] data)
	{
		// The first two bytes 31 and 139 are the gzip magic number. Any other input, null or
		// shorter than 2 bytes, is returned unchanged.
		if(data == null || data.length < 2 || !(data[0] == (byte)31 && data[1] == (byte)139))
			return data;

		try
		{
			GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(data));
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] bytes = new byte[8192];
			int read;
			while((read = gz.read(bytes)) != -1)
				baos.write(bytes, 0, read);
			return baos.toByteArray();
		}
		catch(Exception e)
		{
			log.severe("Error unzipping data:" + e.getMessage());
			return null;
		}
	}

	public static void writeFile(String name, byte[] d) throws IOException
	{
		File f = new File(name);
		if(f.exists())
		{
			f.delete();
			f = new File(f.getAbsolutePath());
		}

		FileOutputStream out = new FileOutputStream(f);
		out.write(d);
		out.flush();
		out.close();
	}

	public static void writeFile(String name, ByteBuffer byteBuffer) throws IOException
	{
		byte[] d = new byte[byteBuffer.remaining()];
		byteBuffer.duplicate().get(d);
		writeFile(name, d);
	}

	public static void writeFile(File f, String src) throws IOException
	{
		if(f.exists())
		{
			f.delete();
			f = new File(f.getAbsolutePath());
		}

		FileOutputStream out = new FileOutputStream(f);
		// The text is trimmed and encoded with the platform default charset.
		out.write(src.trim().getBytes());
		out.close();
	}

	/***********************************************************************************************
	 * Returns the SHA-1 digest of the bytes as lowercase hex, or an empty string on error
	 */
	public static String getSHA(byte[] bytes)
	{
		String verString = "";
		try
		{
			// "SHA" names SHA-1, giving 20 bytes and therefore 40 hex characters.
			MessageDigest sha = MessageDigest.getInstance("SHA");
			sha.reset();
			byte[] sbytes = sha.digest(bytes);

			StringBuilder sb = new StringBuilder();
			for(byte b : sbytes)
			{
				sb.append(String.format("%02x", b));
			}
			return sb.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return verString;
	}

	public static boolean verifySHA(byte[] bytes, String sha)
	{
		String tsha = getSHA(bytes);
		// A null expected hash throws here. A digest error yields "", which matches only an empty
		// expected string.
		return sha.equalsIgnoreCase(tsha);
	}

	/*
	 * Handles zip, jar, war, ear, epub, etc. (anything in a zip container that is)
	 */

	public static Map<String, byte[]> readRawJar(File path)
	{
		return readRawJar(path.getAbsolutePath());
	}

	/**
	 * Entries that fail to read are skipped, and an unreadable archive gives an empty map rather
	 * than null.
	 */
	public static Map<String, byte[]> readRawJar(String path)
	{
		Map<String, byte[]> code = new HashMap<String, byte[]>();
		try
		{
			JarFile jar = new JarFile(path, false);

			for(Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();)
			{
				JarEntry je = e.nextElement();
				try
				{
					InputStream is = jar.getInputStream(je);
					byte[] data = new byte[8192];
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					for(int read = is.read(data); read != -1; read = is.read(data))
						baos.write(data, 0, read);
					// Directory entries are stored too, with empty arrays.
					code.put(je.getName(), baos.toByteArray());
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			jar.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return code;
	}

	public static void dumpRawJar(File fileName, Map<String, byte[]> code)
	{
		dumpRawJar(fileName.getAbsolutePath(), code);
	}

	public static void dumpRawJar(String fileName, Map<String, byte[]> code)
	{
		try
		{
			File f = new File(fileName);
			FileOutputStream fos = new FileOutputStream(f);
			JarOutputStream jos = new JarOutputStream(fos);

			Set<Map.Entry<String, byte[]>> cset = code.entrySet();
			for(Map.Entry<String, byte[]> entry : cset)
			{
				String name = entry.getKey();
				byte[] bytes = entry.getValue();

				jos.putNextEntry(new JarEntry(name));
				jos.write(bytes);
				jos.flush();
			}

			jos.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	private static void recursiveDelete(final File rootDir) throws IOException
	{
		if((rootDir == null) || !rootDir.exists())
			return;

		final File[] files = rootDir.listFiles();
		if(files == null)
			return;

		for(File file : files)
		{
			if(file.isDirectory())
				recursiveDelete(file);
			else
			{
				if(!file.delete())
					throw new IOException("Could not delete: " + file.getAbsolutePath());
			}
		}

		// Children are removed first because File.delete fails on a non-empty directory.
		if(!rootDir.delete())
			throw new IOException("Could not delete: " + rootDir.getAbsolutePath());
	}
}
