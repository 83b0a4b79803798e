/*
 * Writes a launcher script for the current platform into a per-user ".LiveShow" folder under the
 * home directory, then makes that script executable for all users. main queues the work on the AWT
 * event thread and picks the Windows, Linux or Mac writer from the flag that OSChecker returns.
 * Each writer first calls calculateMemorySize, which fills the shared static s_MinMemory and
 * s_MaxMemory that become the -Xms and -Xmx options. It then calls getWorkingDirectory for the
 * folder that should hold LiveShow.jar. Any writer failure returns null, and main then stops
 * without touching permissions.
 */
package RunPackage;

import OS.OSChecker;

import com.sun.management.OperatingSystemMXBean;

import java.awt.EventQueue;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashSet;
import java.util.Set;

public class Run_LiveShow 
{
	public static long DEFAULTSIZE_MIN_MB = 1500L;
	/**
	 * Both upper clamps in calculateMemorySize test for a value above zero, so zero or any
	 * negative value turns the cap off.
	 */
	public static long DEFAULTSIZE_MAX_MB = -1L;		/* -1:No limit */
	public static long DEFAULTSIZE_SMALLMIN_MB = 900L;		/* When the physical memory is below 2.5GB */
	
	public static float DEFAULT_MAXPERCENTAGE = 0.4F;	/* %40 of the total memory of the system */
	public static float DEFAULT_MINPERCENTAGE = 0.4F;
		
	/**
	 * These start values are replaced whenever a writer runs, because each writer calls
	 * calculateMemorySize before it reads them.
	 */
	public static long s_MaxMemory = DEFAULTSIZE_SMALLMIN_MB;
	public static long s_MinMemory = DEFAULTSIZE_SMALLMIN_MB;
	
	public static void main(String args[])
	{
		// The Runnable runs later on the event dispatch thread, so main itself returns at once.
		EventQueue.invokeLater
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					File o_RunFile = null;
						
					int intOSGroupFlag = OSChecker.getOSGroupFlag();

					switch (intOSGroupFlag)
					{
						case 1:	/* Windows */
							o_RunFile = writeWindowsStartFile();
							break;
								
						case 2:	/* Linux */
							o_RunFile = writeLinuxStartFile();
							break;

						case 3:	/* Apple */
							o_RunFile = writeMacStartFile();
							break;
							
						default:			/* Other */
							break;
					}
						
					// The file is null for an unrecognised OS flag, or when a writer caught an
					// exception or found no file afterwards.
					if (o_RunFile == null)
						return;
						
					/* Make the file executable */
					/* Apply for everyone. */
					try {	
						o_RunFile.setExecutable(true, false);
					} catch (Exception ex) {
						System.out.println(ex);
					}
				}
			}
		);
	}
		
	public static String getWorkingDirectory()
	{
		// For a jar this location is the jar file itself, so the parent taken below is the folder
		// that holds it.
		URL urlWorkingDirectory = Run_LiveShow.class.getProtectionDomain().getCodeSource().getLocation();
			
		String stringWorkingDirectory = urlWorkingDirectory.getFile();
			
		try {
			// The URL path keeps escapes such as %20 for a space. Decoding turns it back into a
			// usable file path; a plus sign is a plus in a path, not a space. If decoding fails,
			// the raw path is kept.
			stringWorkingDirectory = URLDecoder.decode(stringWorkingDirectory.replace("+", "%2B"), "UTF-8");
		} catch (Exception ex) {
		}
				
		File o_RunFile = new File(stringWorkingDirectory);
			
		// For example, "/opt/My%20App/LiveShow.jar" decodes to "/opt/My App/LiveShow.jar" and
		// yields "/opt/My App". getParent gives null when the path has no parent.
		stringWorkingDirectory = o_RunFile.getParent();
			
		return stringWorkingDirectory;
	}
		
	public static String getLiveShowUserPath() 
	{
		StringBuffer o_StringBuffer = new StringBuffer();
		o_StringBuffer.append(OSChecker.getPathUserHomeDirectory());
		o_StringBuffer.append(File.separator);
		o_StringBuffer.append(".LiveShow");
			
		String stringLiveShowUserDirectory = o_StringBuffer.toString();

		File o_File = new File(stringLiveShowUserDirectory);
	
		if (o_File.exists() == false)
		{
			try {
				// mkdir creates only the last level, and its result is ignored. If the folder
				// cannot be made, the path is still returned and the writer later fails in
				// createNewFile, so it returns null.
				o_File.mkdir();
			} catch (Exception ex) {
			}
		}
		
		return stringLiveShowUserDirectory;
	}
	
	public static long getTotalPhysicalMemorySize()
	{
		// The cast needs the JDK's com.sun.management extension of the platform bean, which
		// exposes the physical memory sizes.
		OperatingSystemMXBean o_OSMBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		return o_OSMBean.getTotalPhysicalMemorySize();
	}
	
	public static long getFreePhysicalMemorySize()
	{
		OperatingSystemMXBean o_OSMBean = (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();

		return o_OSMBean.getFreePhysicalMemorySize();
	}
	
	/**
	 * Worked example: 16 GiB is 17179869184 bytes, and 40% of that divided by 1048576 gives 6553
	 * MB for both values, which are kept because no cap is set. At 3 GiB, 40% gives 1228 MB, which
	 * is raised to 1500. Below 2.5 GB, both values become 900.
	 */
	public static void calculateMemorySize()
	{
		final float floatMB = 1024F * 1024F;			/* 1 MB = 1048576 byte	*/
		
		long longTotalMemory = getTotalPhysicalMemorySize();
		
		/* A percentage of the total memory determines the default memory value */
		s_MaxMemory = (long) (longTotalMemory * DEFAULT_MAXPERCENTAGE / floatMB);
		s_MinMemory = (long) (longTotalMemory * DEFAULT_MINPERCENTAGE / floatMB);
		
		long longMinSize = DEFAULTSIZE_MIN_MB;
		
		// The limit is in decimal bytes, so a machine with 2 GiB (2147483648 bytes) falls into the
		// small branch.
		if (longTotalMemory < 2500000000L)
		{
			longMinSize = DEFAULTSIZE_SMALLMIN_MB;	/* 0.9GB */

			s_MinMemory = DEFAULTSIZE_SMALLMIN_MB;
			s_MaxMemory = DEFAULTSIZE_SMALLMIN_MB;
		}
		
		if (s_MinMemory < longMinSize)
		{
			s_MinMemory = longMinSize;	/* At least the minimum size available for LiveShow */
		}
		else if ((DEFAULTSIZE_MAX_MB > 0) && (s_MinMemory > DEFAULTSIZE_MAX_MB))
		{
			s_MinMemory = DEFAULTSIZE_MAX_MB;	/* Set to MAX */
		}
		
		if (s_MaxMemory < longMinSize)
		{
			s_MaxMemory = longMinSize;	/* At least the minimum size available for LiveShow */
		}
		else if ((DEFAULTSIZE_MAX_MB > 0) && (s_MaxMemory > DEFAULTSIZE_MAX_MB))
		{
			s_MaxMemory = DEFAULTSIZE_MAX_MB;	/* Set to MAX */
		}
	}

	/**
	 * Adds execute permission for others on top of the file's current POSIX bits. On a file system
	 * without POSIX attributes the call throws, and only the message is printed.
	 */
	public static void setPermission_Execute(File p_File)
	{
		Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
		
		/* add execute permission for others */
		perms.add(PosixFilePermission.OTHERS_EXECUTE);
	
		try {
			// Merging the current permissions first matters because setPosixFilePermissions
			// replaces the whole set. Without this step, every other bit would be dropped.
			perms.addAll(Files.getPosixFilePermissions(p_File.toPath()));
			Files.setPosixFilePermissions(p_File.toPath(), perms);
		} catch (Exception ex)
		{
			System.out.println(ex.getMessage());
		}
	}
	
	public static File writeWindowsStartFile()
	{
		String stringLiveShowUserPath = getLiveShowUserPath();
			
		String stringFileName = stringLiveShowUserPath + File.separator + 
				"Run_LiveShow_Windows.bat";
			
		File o_File = new File(stringFileName);
			
		// Any old script is removed so that the content always reflects the current memory sizes
		// and jar location.
		if (o_File.exists())
			o_File.delete();
				
		try {
			calculateMemorySize();
			
			String stringWorkingDirectory = getWorkingDirectory();
			
			StringBuilder o_StringBuilder = new StringBuilder();
			// Code page 65001 is UTF-8, which matches the encoding used to write the file, so a
			// non-ASCII jar path is read correctly.
			o_StringBuilder.append("chcp 65001");
			o_StringBuilder.append(System.lineSeparator());
			// start treats its first quoted argument as a window title, so the empty "" title
			// keeps the quoted javaw.exe as the program. javaw has no console, so the batch file
			// can exit at once.
			o_StringBuilder.append("start \"\" \"javaw.exe\" ");
			o_StringBuilder.append(" -Xms" + s_MinMemory + "m -Xmx" + s_MaxMemory + "m -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + 
					stringWorkingDirectory + File.separator + "LiveShow.jar\"");
			o_StringBuilder.append(System.lineSeparator());
			o_StringBuilder.append("exit");
			
			o_File.createNewFile();
			
			// Any exception from the memory calculation, the path lookup or the writing lands in
			// the outer catch and turns into a null result.
			try (FileOutputStream o_FileOutputStream = new FileOutputStream(o_File)) {
				OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter(o_FileOutputStream, "UTF-8");
				
				o_OutputStreamWriter.write(o_StringBuilder.toString());
				o_OutputStreamWriter.flush();
				o_OutputStreamWriter.close();
				
				o_FileOutputStream.flush();
				o_FileOutputStream.close();
			}
		} catch (Exception ex) {
			return null;
		}
			
		if (o_File.exists() == false)
			return null;
				
		return o_File;
	}
	
	public static File writeMacStartFile()
	{
		String stringLiveShowUserPath = getLiveShowUserPath();
			
		String stringFileName = stringLiveShowUserPath + File.separator + 
				"Run_LiveShow_Mac.command";
		
		File o_File = new File(stringFileName);
			
		if (o_File.exists())
			o_File.delete();
				
		try {
			calculateMemorySize();
			
			String stringWorkingDirectory = getWorkingDirectory();
			
			StringBuilder o_StringBuilder = new StringBuilder();
			o_StringBuilder.append("#!/bin/bash");
			o_StringBuilder.append(System.lineSeparator());
			// Changing into the jar folder gives the launched program that folder as its current
			// directory.
			o_StringBuilder.append("cd \"" + stringWorkingDirectory + "\"");
			o_StringBuilder.append(System.lineSeparator());
			// The trailing & puts java in the background, so the script goes on to the
			// window-closing and exit lines while the program keeps running.
			o_StringBuilder.append("java -Xms" + s_MinMemory + "m -Xmx" + s_MaxMemory + "m -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + 
					stringWorkingDirectory + File.separator + "LiveShow.jar\" &");
			o_StringBuilder.append(System.lineSeparator());
			// This closes only the Terminal window that the .command file opened.
			o_StringBuilder.append("osascript -e 'tell application \"Terminal\" to close (every window whose name contains \"" + 
					o_File.getName() + "\")' &");
			o_StringBuilder.append(System.lineSeparator());
			o_StringBuilder.append("exit");
			
			o_File.createNewFile();
			
			try (FileOutputStream o_FileOutputStream = new FileOutputStream(o_File)) {
				OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter(o_FileOutputStream, "UTF-8");
				
				o_OutputStreamWriter.write(o_StringBuilder.toString());
				o_OutputStreamWriter.flush();
				o_OutputStreamWriter.close();
				
				o_FileOutputStream.flush();
				o_FileOutputStream.close();
			}
		} catch (Exception ex) {
			return null;
		}
			
		if (o_File.exists() == false)
			return null;
				
		return o_File;
	}

	public static File writeLinuxStartFile()
	{
		String stringLiveShowUserPath = getLiveShowUserPath();
			
		String stringFileName = stringLiveShowUserPath + File.separator + 
				"Run_LiveShow_Linux.sh";
		
		File o_File = new File(stringFileName);
			
		if (o_File.exists())
			o_File.delete();
				
		try {
			calculateMemorySize();
			
			String stringWorkingDirectory = getWorkingDirectory();
			
			StringBuilder o_StringBuilder = new StringBuilder();
			o_StringBuilder.append("#!/bin/bash");
			o_StringBuilder.append(System.lineSeparator());
			
			/* Change to the working directory */
			o_StringBuilder.append("cd \"");
			o_StringBuilder.append(stringWorkingDirectory); 
			o_StringBuilder.append("\"");
			o_StringBuilder.append(System.lineSeparator());
			
			// On ARM with Java 8 or older, the script uses the concurrent mark-sweep collector and
			// leaves out MaxNewSize. Every other case gets the same G1 options as the other
			// platforms.
			if (OSChecker.getOSArchitecture().toLowerCase().contains("arm")
					&& (getJavaVersion() <= 8)
			   )
			{
				o_StringBuilder.append("java -Xms" + s_MinMemory + "m -Xmx" + s_MaxMemory +
						"m -XX:+UseConcMarkSweepGC -jar \"" + 
						stringWorkingDirectory + File.separator + "LiveShow.jar\"");
			}
			else
			{
				o_StringBuilder.append("java -Xms" + s_MinMemory + "m -Xmx" + s_MaxMemory + 
						"m -XX:+UseG1GC -XX:MaxNewSize=128m -jar \"" + 
						stringWorkingDirectory + File.separator + "LiveShow.jar\"");
			}
			
			// Running java in the background lets the shell script end while the program keeps
			// running.
			o_StringBuilder.append(" &");
			
			o_File.createNewFile();
			
			try (FileOutputStream o_FileOutputStream = new FileOutputStream(o_File)) {
				OutputStreamWriter o_OutputStreamWriter = new OutputStreamWriter(o_FileOutputStream, "UTF-8");
				
				o_OutputStreamWriter.write(o_StringBuilder.toString());
				o_OutputStreamWriter.flush();
				o_OutputStreamWriter.close();
				
				o_FileOutputStream.flush();
				o_FileOutputStream.close();
			}
		} catch (Exception ex) {
			return null;
		}
			
		if (o_File.exists() == false)
			return null;
				
		return o_File;
	}
	
	/**
	 * Returns the major version from the java.version property. "1.8.0_292" starts with "1.", so
	 * the digit after it gives 8; "17.0.2" is cut at the first dot to give 17; "21" has no dot and
	 * is parsed whole. A value such as "17-ea" makes parseInt throw, which writeLinuxStartFile
	 * catches and turns into null.
	 */
	private static int getJavaVersion() {
		String version = System.getProperty("java.version");
		if(version.startsWith("1.")) {
			version = version.substring(2, 3);
		} else {
			int dot = version.indexOf(".");
			if(dot != -1) { version = version.substring(0, dot); }
		}
		return Integer.parseInt(version);
	}
}
