/*
 * Tests Run_LiveShow's start-script writing, working-directory lookup, memory sizing and
 * execute-permission helper. Each test runs with user.home pointed at a fresh temporary folder, so
 * every script lands under that folder's .LiveShow directory. The tests change global state
 * (os.name, user.home and the two static default sizes), so setUp saves these values before each
 * test and tearDown puts them back after it.
 */
package RunPackage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.EventQueue;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

public class Run_LiveShowTest 
{
	@TempDir
	Path p_Home;
	
	private String stringOSName;
	private String stringUserHome;
	private long longMinMB;
	private long longMaxMB;
	
	@BeforeEach
	public void setUp()
	{
		stringOSName = System.getProperty("os.name");
		stringUserHome = System.getProperty("user.home");
		longMinMB = Run_LiveShow.DEFAULTSIZE_MIN_MB;
		longMaxMB = Run_LiveShow.DEFAULTSIZE_MAX_MB;
		System.setProperty("user.home", p_Home.toString());
	}
	
	@AfterEach
	public void tearDown()
	{
		System.setProperty("os.name", stringOSName);
		System.setProperty("user.home", stringUserHome);
		// calculateMemorySizeTakesFortyPercentWithinTheClamps overwrites these statics, which
		// would leak into later tests.
		Run_LiveShow.DEFAULTSIZE_MIN_MB = longMinMB;
		Run_LiveShow.DEFAULTSIZE_MAX_MB = longMaxMB;
	}
	
	/* Runs main as the given system and waits until the event queue has written the script. */
	private static void runMain(String p_OSName) throws Exception
	{
		System.setProperty("os.name", p_OSName);
		Run_LiveShow.main(new String[0]);
		// The empty task runs only after every task already queued on the event thread, so
		// returning means earlier queued work is done.
		EventQueue.invokeAndWait(new Runnable() { public void run() { } });
	}
	
	@ParameterizedTest
	@CsvSource(delimiter = '|', value = {
		"Linux      | Run_LiveShow_Linux.sh    | '#!/bin/bash\ncd \"{dir}\"\njava '",
		"Windows 10 | Run_LiveShow_Windows.bat | 'chcp 65001\nstart \"\" \"javaw.exe\"'",
		"Mac OS X   | Run_LiveShow_Mac.command | '&\nosascript -e ''tell application \"Terminal\" to close (every window whose name contains \"Run_LiveShow_Mac.command\")'' &\nexit'"
	})
	public void mainWritesExecutableScriptForEachOSGroup(String p_OSName, String p_FileName, String p_Expected) throws Exception
	{
		runMain(p_OSName);
		
		Path o_Script = p_Home.resolve(".LiveShow").resolve(p_FileName);
		// The script must be executable for others, not just present.
		assertTrue(Files.getPosixFilePermissions(o_Script).contains(PosixFilePermission.OTHERS_EXECUTE));
		
		String stringDirectory = Run_LiveShow.getWorkingDirectory();
		// Line endings are normalised so the expected text with \n matches on Windows as well.
		String stringScript = new String(Files.readAllBytes(o_Script), StandardCharsets.UTF_8).replace(System.lineSeparator(), "\n");
		assertTrue(stringScript.contains(p_Expected.replace("{dir}", stringDirectory)), stringScript);
		assertTrue(stringScript.contains("-Xms" + Run_LiveShow.s_MinMemory + "m -Xmx" + Run_LiveShow.s_MaxMemory + "m "), stringScript);
		assertTrue(stringScript.contains("-jar \"" + stringDirectory + File.separator + "LiveShow.jar\""), stringScript);
	}
	
	@Test
	public void getWorkingDirectoryKeepsAPlusSignInTheFolderName() throws Exception
	{
		Path o_Classes = Files.createDirectories(p_Home.resolve("Live+Show 1").resolve("classes").resolve("RunPackage"));
		Files.copy(Paths.get(Run_LiveShow.class.getResource("Run_LiveShow.class").toURI()), o_Classes.resolve("Run_LiveShow.class"));
		
		// A null parent loader makes the class load from the copied file, not from the build
		// output.
		URLClassLoader o_Loader = new URLClassLoader(new URL[] { o_Classes.getParent().toUri().toURL() }, null);
		Object o_Directory = o_Loader.loadClass("RunPackage.Run_LiveShow").getMethod("getWorkingDirectory").invoke(null);
		o_Loader.close();
		
		assertEquals(p_Home.resolve("Live+Show 1").toString(), o_Directory);
	}
	
	@Test
	public void mainWritesNothingForAnotherSystem() throws Exception
	{
		// SunOS falls in OSChecker's group 0, so no folder may appear.
		runMain("SunOS");
		
		assertFalse(Files.exists(p_Home.resolve(".LiveShow")));
	}
	
	@Test
	public void mainWritesNothingWhenTheHomeCannotHoldTheFolder() throws Exception
	{
		// A regular file used as home cannot hold a .LiveShow folder, so each writer must return
		// null.
		File o_NotAFolder = Files.createFile(p_Home.resolve("file")).toFile();
		System.setProperty("user.home", o_NotAFolder.getPath());
		
		assertNull(Run_LiveShow.writeLinuxStartFile());
		assertNull(Run_LiveShow.writeWindowsStartFile());
		assertNull(Run_LiveShow.writeMacStartFile());
		
		runMain("Linux");
		assertFalse(new File(o_NotAFolder, ".LiveShow").exists());
	}
	
	@Test
	public void calculateMemorySizeTakesFortyPercentWithinTheClamps()
	{
		long longTotal = Run_LiveShow.getTotalPhysicalMemorySize();
		// Skipped, not failed, below 2.5e9 bytes; at that size 40 percent is about 953.7 MB, and
		// the 1.0 delta allows for truncation.
		assumeTrue(longTotal >= 2500000000L);
		
		Run_LiveShow.calculateMemorySize();
		assertEquals(longTotal * 0.4 / (1024 * 1024), Run_LiveShow.s_MaxMemory, 1.0);
		assertEquals(Run_LiveShow.s_MaxMemory, Run_LiveShow.s_MinMemory);
		
		// A lower bound this large exceeds 40 percent, so both sizes become that bound.
		Run_LiveShow.DEFAULTSIZE_MIN_MB = longTotal;
		Run_LiveShow.calculateMemorySize();
		assertEquals(longTotal, Run_LiveShow.s_MinMemory);
		assertEquals(longTotal, Run_LiveShow.s_MaxMemory);
		
		// Here 40 percent exceeds the upper bound of 2, so both sizes are clamped to 2.
		Run_LiveShow.DEFAULTSIZE_MIN_MB = 1L;
		Run_LiveShow.DEFAULTSIZE_MAX_MB = 2L;
		Run_LiveShow.calculateMemorySize();
		assertEquals(2L, Run_LiveShow.s_MinMemory);
		assertEquals(2L, Run_LiveShow.s_MaxMemory);
	}
	
	@Test
	public void setPermissionExecuteAddsOthersExecuteToTheExistingPermissions() throws Exception
	{
		Path o_File = Files.createFile(p_Home.resolve("script.sh"));
		Files.setPosixFilePermissions(o_File, PosixFilePermissions.fromString("rw-r--r--"));
		
		Run_LiveShow.setPermission_Execute(o_File.toFile());
		
		// Only the others-execute bit is added; the existing rw-r--r-- bits stay.
		assertEquals("rw-r--r-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(o_File)));
	}
}
