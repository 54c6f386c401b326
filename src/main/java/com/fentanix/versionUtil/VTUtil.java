/*
 * Builds text and CSV reports about installed files: a JAR's size, date, manifest attributes and
 * embedded -ver.properties entry; a properties file's contents; the host name and system
 * properties; and which expected key files are absent under a directory. Output line breaks come
 * from GetOS through GetLineBreak, and both line break and separator are cached in static fields
 * after first use. CSV records force "\n" inside fields and double embedded quotes through
 * ProcessDoubleQuote. SearchKeyFiles fills two static arrays that the recursive ScanKeyFiles reads
 * and updates, so a scan relies on SearchKeyFiles having set them first.
 */
package com.fentanix.versionUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class VTUtil
{		
	public static final int WINDOWS_OS = 1;
	public static final int SOLARIS_OS  = 2;
	/**
	 * LINUX_OS has the same value as SOLARIS_OS, so a GetOS result cannot tell the two apart.
	 */
	public static final int LINUX_OS  = 2;

    public static final String CSV_FORMAT = "csv";
    public static final String TXT_FORMAT = "txt";

	public static final String AE_HEADER_TITLE = "FileNET Application Engine Versioning Tool";
	public static final String HEADER_DATE = "Date : ";
	public static final String HEADER_COMPUTERNAME = "Computer Name : ";		
	public static final String HEADER_INSTALL_LOC = "Install Candidate Location(s) : ";	
	public static final String HEADER_ENVIRONMENT_VARIABLES = "Environment Variables :";
	
	public static final String PROP_FILENAME = "FileName";
	public static final String PROP_LAST_MOD_DATE = "Last Modified Date";
	public static final String PROP_SIZE = "Size";
	public static final String PROP_PROPERTIES = "Properties";

	public static final String HEADER_MISSING_KEY_FILE = "Missing Key Files : ";
 
	/**
	 * Built lazily by GetLineBreak and GetOutputSeparator and then kept for the life of the class.
	 */
	private static String m_NewLineBreak = null;	
	private static String m_OutputSeparator = null;

	/**
	 * Set by SearchKeyFiles and read by ScanKeyFiles; flag i records whether key name i has been
	 * found.
	 */
	private static String[] m_szKeyFileNames= null;
	private static boolean[] m_bIsKeyFileInstall = null;
	
	public static int GetOS()
	{
		// Stays 0 when os.name matches none of the prefixes below, which GetLineBreak then treats
		// as non-Windows.
		int iOS = 0;
		String szOSName = System.getProperty("os.name" );
		
		if ( szOSName.startsWith( "Windows" ) ) 
		{
			iOS = WINDOWS_OS;
		} 
		else if ( szOSName.startsWith( "Solaris" ) ) 
		{
			iOS = SOLARIS_OS;
		} 
		else if ( szOSName.startsWith( "SunOS" ) ) 
		{
			// SunOS, HP-UX and AIX are all grouped with Solaris.
			iOS = SOLARIS_OS;
		} 
		else if ( szOSName.startsWith( "HP-UX" ) ) 
		{
			iOS = SOLARIS_OS;
		} 
		else if ( szOSName.startsWith( "AIX" ) ) 
		{
			iOS = SOLARIS_OS;
		} 
		else if ( szOSName.startsWith( "Linux" ) || szOSName.startsWith( "LINUX" ) ) 
		{
			iOS = LINUX_OS;
		}
		
		return iOS;
	}
	
	 
    public static String GetOutputSeparator() 
    {
    	if(m_OutputSeparator == null)
    	{
    		// Two line breaks before the rule and one after, e.g. "\n\n====...\n" on a non-Windows
    		// system.
    		m_OutputSeparator = new StringBuffer().append(GetLineBreak()).append(GetLineBreak()).append("=========================================================================").append(GetLineBreak()).toString();
    	}
    	
    	return m_OutputSeparator;
    }

    	
	public static String GetLineBreak() 
	{
		if ( m_NewLineBreak == null )
		{
			// Only Windows gets "\r\n"; any other GetOS result, including 0, gets "\n".
			if( VTUtil.GetOS() !=  VTUtil.WINDOWS_OS )
			{
				m_NewLineBreak = "\n";
			}
			else
			{
				m_NewLineBreak = "\r\n";
							
			}
		}
		
		return m_NewLineBreak;
	}
	
	public static String GetComputerName()
	{
		String szComputerName = "";		

		try 
		{
			// Returns "" when the local host name cannot be resolved; the error message is only
			// printed.
			szComputerName= InetAddress.getLocalHost().getHostName();

		} 
		catch (UnknownHostException e)  
		{
			System.out.println(e.getMessage());
		}
		
		return szComputerName;	
	}

	public static String GetEnvString()
	{
		String szResult = "";
		
		try 
		{
			// Formats the JVM system properties from System.getProperties, one "name = value" line
			// each.
			szResult = PropertiesToString(System.getProperties());			
		}
		catch(Exception e)
		{
			szResult = new StringBuffer().append("Fail to get environment variables with error message: ").append(e.getMessage()).toString();
		}
		
		return szResult;
	}
	
	
	public static String LoadPropertiesFile(String szFilePath)
	{
		return LoadPropertiesFile(szFilePath, VTUtil.GetLineBreak());
	}
	
	public static String LoadPropertiesFile(String szFilePath, String szLineBreak)
	{
		String szResult = "";
		
		InputStream is = null;
		
		try
		{
			is = new BufferedInputStream(new FileInputStream(szFilePath));
			Properties props = new Properties();
			props.load(is);
			
			szResult = PropertiesToString(props, szLineBreak);
			
		}
		catch(IOException | IllegalArgumentException e)
		{
			szResult = "";
		}
		finally
		{
			try
			{
				// is stays null when the FileInputStream constructor fails, so close is only
				// attempted on a stream that was opened.
				if( is != null)
				{
					is.close();
				}
			}
			catch (IOException ee)
			{}
		}
		
		return szResult;

	}
	
	private static String PropertiesToString(Properties props)
	{
		return PropertiesToString(props, VTUtil.GetLineBreak());
	}


	private static String PropertiesToString(Properties props, String szLineBreak)
	{
		String szRet = "";		
		// Lines follow the Hashtable key order of props, not the order of the source file.
		for (Enumeration names = props.keys(); names.hasMoreElements();) 
		{
			String name = names.nextElement().toString();
			String value = props.getProperty(name);
			szRet = new StringBuffer().append(szRet).append(name).append(" = ").append(value).append(szLineBreak).toString();
		}
		
		return szRet;
	}
	
	public static String GetPropFileInfo(File file, String format)
	{	
		String szRet = "";
	
		String szFilePath = file.getPath();
		Date date = new Date(file.lastModified());
		String szFileSize = GetFileSizeInKB(file);
		
		String szTempLineBreak = GetLineBreak();

		// For CSV the property lines must sit inside one quoted field, so "\n" is used whatever
		// the OS.
		if( format == "csv" )
		{
			szTempLineBreak = "\n"; 			
		}

		String szProperties = LoadPropertiesFile(szFilePath, szTempLineBreak);

		// A format other than "txt" or "csv" leaves the result as "".
		if( format == "txt" )
		{
			szRet = new StringBuffer().append(GetLineBreak()).append("------------------------------------------------------------").append(GetLineBreak()).append(szFilePath).append(GetLineBreak()).append("------------------------------------------------------------").append(GetLineBreak()).append("Size").append("\t = \t").append(  szFileSize).append(GetLineBreak()).append("Last Modified Date").append("\t = \t").append( date.toString() ).append(GetLineBreak()).append( szProperties).toString();							
		}
		else if ( format == "csv" )
		{
			szProperties = ProcessDoubleQuote(szProperties);
			// One CSV record: path, size, date and properties as quoted fields, each followed by a
			// comma, including the last.
			szRet = new StringBuffer().append("\"").append( szFilePath).append("\"").append(",").append("\"").append( szFileSize ).append("\"").append(",").append("\"").append( date ).append("\"").append(",").append("\"").append( szProperties ).append("\"").append(",").toString();			
		}
						
		return szRet;
	}
	
    public static String GetJARFileInfo(File file, String format)
    {
		String szRet = "";
	
		String szFilePath = file.getPath();
		Date date = new Date(file.lastModified());
		String szFileSize = GetFileSizeInKB(file);
		
		// system specific line breaking char; CSV output always uses "\n"
		String szTempLineBreak = GetLineBreak();
		
		if( format == CSV_FORMAT )
		{
			szTempLineBreak = "\n"; 			
		}

		// The manifest and the -ver.properties entry are read by separate calls, each opening and
		// closing the JAR itself.
		String szManifestOutput = GetJarManifestOutput(file, szTempLineBreak);
		String szPropOutput = GetJarPropertiesOutput(file, szTempLineBreak);
		
		String szAppend = "";
		
		// When only one of the two outputs is non-empty it is used alone; when both are, a blank
		// line separates manifest attributes from properties lines.
		if( szManifestOutput == null || szManifestOutput.length() == 0 )	
		{
			szAppend = szPropOutput;
		}
		else if(szPropOutput == null || szPropOutput.length() == 0 )	
		{
			szAppend = szManifestOutput;
		}
		else		
		{
			szAppend = new StringBuffer().append(szManifestOutput).append(szTempLineBreak).append(szTempLineBreak).append(szPropOutput).toString();
		}
		
		if( format ==  TXT_FORMAT )
		{
			szRet = new StringBuffer().append(GetLineBreak()).append("------------------------------------------------------------").append(GetLineBreak()).append(szFilePath).append(GetLineBreak()).append("------------------------------------------------------------").append(GetLineBreak()).append("Size").append("\t = \t").append(  szFileSize).append(GetLineBreak()).append("Last Modified Date").append("\t = \t").append( date.toString() ).append(GetLineBreak()).append( szAppend).toString();
		}
		else if ( format == "csv" )
		{
			// Doubling embedded quotes keeps a value such as a "b" inside a single quoted CSV
			// field.
			szAppend = ProcessDoubleQuote(szAppend);
			szRet = new StringBuffer().append("\"").append( szFilePath ).append("\"").append(",").append("\"").append( szFileSize ).append("\"").append(",").append("\"").append( date ).append("\"").append(",").append("\"").append( szAppend).append("\"").append(",").toString();			
		}
										
		return szRet;
    }

    public static String GetJarPropertiesOutput(File file, String szLineBreak)
    {	
		String szRet = "";
		
		String szFileName = file.getName();
		String szFilePath= file.getPath();
		int iLength = szFileName.length();
		
		// A name of four characters or fewer cannot hold a base name plus a four-character
		// extension such as ".jar", so nothing is looked up.
		if( iLength <= 4)
		{
			return szRet;
		}
		
		// For lib/foo.jar this looks for the root entry foo-ver.properties; the last four
		// characters are dropped whatever they are.
		String szVerFileName = szFileName.substring(0, iLength-4) + "-ver.properties";

		BufferedReader brIn = null;
		JarFile jarFile = null;
		
		try
		{					
			jarFile	= new JarFile(szFilePath);
			ZipEntry entry = jarFile.getEntry(szVerFileName);
			
			if( entry != null )
			{
				InputStream inputStream	= jarFile.getInputStream(entry);

				brIn = new BufferedReader(new InputStreamReader(inputStream));
	
				String line = null;
				while( (line = brIn.readLine()) != null )
				{
					// Each line is trimmed and ended with szLineBreak; on an IO error the lines
					// read so far are kept and returned.
					line = line.trim();
					szRet = new StringBuffer().append(szRet).append(line).append(szLineBreak).toString();
				}
			}
		}
		catch (IOException e) 
		{
			System.out.println(e.getMessage());    
		}	
		finally
		{
			try
			{
				if( brIn != null)
				{
					brIn.close();
				}
				// The reader is closed before the JarFile that supplied its stream; the JarFile is
				// closed even when the entry is missing.
				if( jarFile != null)
				{
					jarFile.close();
				}
			}
			catch (IOException ee)
			{}
		}
				
		return szRet;
	}
       
    public static String GetJarManifestOutput(File file, String szLineBreak)
    {	
		String szRet = "";
		
		Manifest manifest = null;
		Attributes attributes = null;
		
		String szFilePath = file.getPath();
		JarFile jarFile = null;
			
		try
		{					
			jarFile	= new JarFile(szFilePath);//create a jar file
			manifest = jarFile.getManifest();           //get the manifest
		}
		catch (IOException e) 
		{
			System.out.println(e.getMessage());
		}
		finally
		{
			try
			{
				if( jarFile != null)
				{
					// The JarFile is closed before the attributes are read; the Manifest returned
					// by getManifest already holds them in memory.
					jarFile.close();
				}
			}
			catch (IOException ee)
			{}
		}
			
		// A JAR without a manifest, or one that failed to open, yields "".
		if (manifest != null) 
		{
			attributes = manifest.getMainAttributes();
		}
			
		if (attributes != null) 
		{
			for (Map.Entry<Object, Object> e : attributes.entrySet()) 
			{
				// Only main attributes are listed, one "key = value" line each, e.g.
				// "Manifest-Version = 1.0".
				szRet = new StringBuffer().append(szRet).append( e.getKey()).append(" = ").append(e.getValue()).append(szLineBreak).toString() ;
			}
		}
		
		return szRet;
	}
	

    public static String GetFileSizeInKB(File file)
    {	
		// Non-empty files smaller than 1024 bytes are rounded up to 1 KB;
		// larger sizes are rounded to the nearest KB.
		long FileSize = file.length();
		long returnValue = 0;
		
		if( FileSize == 0 )		returnValue = 0;
		else if( FileSize > 0 && FileSize < 1024 )	returnValue = 1;
		else	
		{
			returnValue = FileSize / 1024;
			
			// Examples: 0 bytes gives "0 KB", 500 gives "1 KB", 1535 gives 1 with remainder 511 so
			// "1 KB", and 1536 gives 1 with remainder 512 so "2 KB".
			if( FileSize - returnValue * 1024	>= 512)
			{
				returnValue++;				
			}
		}
		
		
		return new StringBuffer().append(returnValue).append(" KB").toString();	
	}

    public static Vector SearchKeyFiles(File AEDirFile, String[] szKeyFileNames)
    {	
    	// A null or empty list yields null, whereas a scan that finds every key file yields an
    	// empty Vector.
    	if(szKeyFileNames == null || szKeyFileNames.length == 0)
    	{
    		return null;
    	}   	

    	VTUtil.m_szKeyFileNames = szKeyFileNames;
    	
    	// A new flag array per call means results of an earlier search do not carry over.
    	VTUtil.m_bIsKeyFileInstall = new boolean[ VTUtil.m_szKeyFileNames.length ] ;
    	for(int i=0;i< VTUtil.m_bIsKeyFileInstall.length;i++)
    	{
    		VTUtil.m_bIsKeyFileInstall[i] = false;
    	}
    	
    	// The directory is passed twice: the first argument moves as the recursion descends, the
    	// second stays the root that key names are joined to.
    	ScanKeyFiles(AEDirFile, AEDirFile);
    	
    	Vector vRet = new Vector();
    	
    	// Names whose flag stayed false are returned in their input order.
    	for(int i=0; i< VTUtil.m_bIsKeyFileInstall.length;i++)
    	{  		
    		if(! VTUtil.m_bIsKeyFileInstall[i])
    		{
    			vRet.add( VTUtil.m_szKeyFileNames[i]);
    		}
    	}
    	
    	return vRet;
    }
    
    
    private static void ScanKeyFiles(File folder, File AEDirFile)
    {
		File[] contents = folder.listFiles();

		// listFiles returns null for a non-directory or an unreadable folder, which ends that
		// branch.
		if (contents == null) 
		{
			return;
		}
		
		// first round scanning for files
		for (int i=0; i < contents.length; i++) 
		{				
			if(!contents[i].getName().equals(".") && !contents[i].getName().equals("..") )
			{				
				if(contents[i].isFile())
				{					
					for(int iKey=0;iKey< VTUtil.m_szKeyFileNames.length; iKey++)
					{						
						// Keys already found are skipped, so each key is marked at most once.
						if( ! VTUtil.m_bIsKeyFileInstall[iKey] )
						{
							// No separator is inserted between root and key name: root /opt/ae
							// with key /lib/a.jar gives /opt/ae/lib/a.jar, compared ignoring case.
							String szCompareFile = new StringBuffer().append(AEDirFile.getAbsolutePath()).append(VTUtil.m_szKeyFileNames[iKey]).toString();							
														
							if(contents[i].getAbsolutePath().compareToIgnoreCase(szCompareFile) == 0)							
							{
								VTUtil.m_bIsKeyFileInstall[iKey] = true;
							}
						}
					}									
				}
			}
		}
		
		// second round scanning for subfolders
		for (int i=0; i < contents.length; i++)
		{
			if(!contents[i].getName().equals(".") && !contents[i].getName().equals("..") )
			{
				// Files of a folder are all checked before its subfolders are entered,
				// depth-first.
				if (contents[i].isDirectory()) 
				{
					ScanKeyFiles(contents[i], AEDirFile);
				}
			}
		}
    }
    
    private static String ProcessDoubleQuote(String szInput)
    {
    	if(szInput == null || szInput.length() == 0 )
    	{
    		return szInput;
    	}
    	
    	final char DoubleQuote = '\"';
    	final String EscapedQuote = "\"\"";

    	// Input with no quote character is returned as is, without copying.
    	if(szInput.indexOf('"') == -1)
    	{
    		return szInput;
    	}

    	int iLength = szInput.length();   	
		
		char cCurrent;
		StringBuffer sbResult = new StringBuffer(iLength);
			
		for (int i = 0; i < iLength; i++) 
		{
			cCurrent = szInput.charAt(i);
			
			if (cCurrent == DoubleQuote) 
			{
				// Each quote becomes two, the CSV escape: a"b becomes a""b.
				sbResult.append(EscapedQuote);
			} 
			else 
			{
				sbResult.append(cCurrent);
			}
		}
			    		

    	return sbResult.toString();
    }
}
