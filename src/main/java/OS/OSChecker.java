package OS;

/* Tells the launcher which operating system group it runs on, and where the user's home is. */
public class OSChecker 
{
	/**
	 * This returns 1 for Windows, 2 for Linux, 3 for Apple (macOS) and 0 for any other system. The
	 * system property os.name is read on each call.
	 */
	public static int getOSGroupFlag()
	{
		// The empty default keeps a missing property from failing the call and yields 0.
		// Lowercasing lets names like "Windows 10" or "Mac OS X" match.
		String stringOSName = System.getProperty("os.name", "").toLowerCase();
		
		if (stringOSName.startsWith("windows"))
			return 1;	/* Windows */
		
		if (stringOSName.startsWith("linux"))
			return 2;	/* Linux */
		
		if (stringOSName.startsWith("mac") || stringOSName.startsWith("darwin"))
			return 3;	/* Apple */
		
		return 0;		/* Other */
	}
	
	public static String getPathUserHomeDirectory()
	{
		return System.getProperty("user.home");
	}
	
	public static String getOSArchitecture()
	{
		return System.getProperty("os.arch");
	}
}
