package com.fentanix.versionAE;

import com.fentanix.versionUtil.VTFileFilter;
import com.fentanix.versionUtil.VTUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;

public class versionAE
{
	public static  final String OUTPUT_FILENAME_PRE = "AEVersion_Info.";
	
	private String m_szOutputFormat = "txt";
	private String m_strStartDir = "";				//The start directory for search installation directory
	private String m_outputPath = "";				//Full path of the output file
	private String m_outputFile = "";				//The output file name
	private PrintStream m_ps = null;
	FileOutputStream m_fos = null;
	private boolean m_bAppend = false;

	private Vector m_KeyFilesVec    = new Vector();    //External variable store the key files found during searching process
	private Vector m_DirStructure   = new Vector();   //Store the directory structure, in order to avoid a recurive loop
	
	/**
	 * Each entry begins with File.separator and names a path relative to a Workplace directory.
	 */
	private final String [] m_szWorkplaceKeyFileNames = 
	{
			File.separator + "WEB-INF" + File.separator + "bootstrap.properties", 
			File.separator + "WEB-INF" + File.separator + "WcmApiConfig.properties",
			File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "javaapi.jar",
			File.separator + "WEB-INF" + File.separator + "lib" + File.separator + "p8workplace.jar",
			File.separator + "download" + File.separator + "wcm.jar"
	};

	private final String [] m_szLib2KeyFileNames = 
	{
			File.separator + "activation.jar", 
			File.separator + "connector.jar", 
			File.separator + "soap.jar",
			File.separator + "mailapi.jar"
	};

	public static void main(String[] args) throws IOException 
	{
		if ((args.length > 0) && ((args[0].equalsIgnoreCase("-h")) || (args[0].equalsIgnoreCase("-help"))))
		{
			System.out.println();
			System.out.println("USAGE: java -classpath \"<path>\\versionAE.jar\" com.fentanix.versionAE.versionAE [-help] [-outputfrmt FormatString] [-srchdir SearchDirectory] [-output OutputFilePath]");
			System.out.println("-help: output the command-line help and exit.");
			System.out.println("-outputfrmt FormatString: specify the output format. FormatString can be ");
			System.out.println("       either \"txt\" or \"csv\". The default format is \"txt\".");
			System.out.println("-srchdir SearchDirectory: specify a directory to start search for the ");
			System.out.println("       Application Engine install directory. By default, the search starts ");
			System.out.println("       from the system root directory. Use this option to improve performance.");
			System.out.println("-output OutputFilePath: specify the output file path and name. The default ");
			System.out.println("       path is the directory of this program, and the default file name is ");
			System.out.println("       AE_VersionInfo.txt.");
			System.out.println("Eg : java -classpath \"C:\\FileNet\\Workplace\\WEB-INF\\lib\\versionAE.jar\" com.fentanix.versionAE.versionAE -outputfrmt \"csv\" -srchdir \"C:\\jakarta-tomcat\" -output \"C:\\temp\\AE_VersionInfo.csv\"");

			// Asking for help exits with status 1 without writing any output file.
			System.exit(1);
		}

		//declare a handler to the versionAE class
		versionAE ae = new versionAE();

		//parse the arguments
		parseArgument(ae, args);

		//open the output stream
		if (!ae.InitOutputStream())
			return;

		// The install search must run before the header, because the header lists the candidate
		// directories it returns.
		Vector vecDirSet = ae.FindInstallDir();
		ae.OutputHeader_SysEnvInfo(vecDirSet);
		
		// Missing key files are reported for all candidates before any directory is scanned for
		// versions.
		ae.SearchMissingKeyFiles(vecDirSet);

		Iterator iter;

		for (iter = vecDirSet.iterator(); iter.hasNext(); )
		{
				File iterDir = (File) iter.next();
				ae.TranverseDir(iterDir);
		}	//for each of the directory sets

		// InitOutputStream returned true, so both streams exist here; the PrintStream is closed
		// before the file stream it wraps.
		if (ae.m_ps != null)
			ae.m_ps.close();

		try
		{
			ae.m_fos.close();
		}
		catch (IOException e)
		{
			System.out.println(e.getMessage());
		}

		vecDirSet.removeAllElements();
		ae.m_KeyFilesVec.removeAllElements();
		ae.m_DirStructure.removeAllElements();

		System.out.println("Application Engine version information has been output to file: " + ae.m_outputFile);
		
		System.exit(0);
	}

	public static void parseArgument(versionAE ae, String[] args)
	{
		final int OPTION_OUTPUTFORMAT=1;
		final int OPTION_SRCHDIR=2;
		final int OPTION_OUTPUT=3;
		final int OPTION_NONE=0;
		int nOption = OPTION_NONE;

		for (int i=0; i<args.length; i++)
		{
			if (args[i].equalsIgnoreCase("-outputfrmt"))
				nOption = OPTION_OUTPUTFORMAT;
			else if (args[i].equalsIgnoreCase("-srchdir"))
				nOption = OPTION_SRCHDIR;
			else if (args[i].equalsIgnoreCase("-output"))
				nOption = OPTION_OUTPUT;
			else
			{
				// A value is consumed only right after an option name; a stray value is ignored,
				// and an option followed by another option is dropped.
				if (nOption == OPTION_OUTPUTFORMAT)
				{
					// An unrecognized format leaves the default "txt" in place.
					if (args[i].equalsIgnoreCase("txt"))
						ae.m_szOutputFormat = "txt";
					else if (args[i].equalsIgnoreCase("csv"))
						ae.m_szOutputFormat = "csv";
				}	//if the option is OPTION_OUTPUTFORMAT
				else if (nOption == OPTION_SRCHDIR)
					ae.m_strStartDir = args[i];
				else if (nOption == OPTION_OUTPUT)
					ae.m_outputPath = args[i];
				
				// Resetting here means each option takes exactly one value, and a repeated option
				// keeps its last value.
				nOption = OPTION_NONE;
			}	//else - not an option name
		}	//for
	}

	private boolean InitOutputStream()
	{
		boolean bRet = true;

		if (m_ps != null)
			return bRet;		//output stream already initialized

		try
		{
			// Without -output the name is the prefix plus the format, e.g. "AEVersion_Info.csv",
			// relative to the working directory.
			if ( (m_outputPath == null) || (m_outputPath.length() == 0) )
				m_outputFile = ( OUTPUT_FILENAME_PRE + m_szOutputFormat );
			else
				m_outputFile = m_outputPath;
				
			// m_bAppend is never set to true in this class, so an existing file is overwritten.
			m_fos = new FileOutputStream(m_outputFile, m_bAppend);
			m_ps = new PrintStream(m_fos, false);
		}
		catch (FileNotFoundException e1)
		{
			System.out.print(e1.getMessage());
			bRet = false;
		}

		return bRet;
	}

	private void OutputHeader_SysEnvInfo(Vector vecDirSet)
	{
		// The separator only divides a new run from earlier content when appending.
		if (m_bAppend)
			m_ps.println(VTUtil.GetOutputSeparator()); 

		// Output the computer name and date
		m_ps.println("FileNET Application Engine Versioning Tool");
		Date now = new Date();
		m_ps.println("Date : " + now);
		m_ps.println("Computer Name : " + VTUtil.GetComputerName());
		m_ps.println();

		String strEnv = VTUtil.GetEnvString();
		m_ps.println("Environment Variables :");
		m_ps.print(strEnv);
		m_ps.println();
		m_ps.println();
		
		// Output the candidate directories
		m_ps.print("Install Candidate Location(s) : ");
		Iterator iter = vecDirSet.iterator();
		for ( ; iter.hasNext(); )
		{
			File iterDir = (File) iter.next();
			m_ps.print(iterDir.getAbsolutePath() + ";  ");
		}
		m_ps.println();
		m_ps.println();
	}

	private void OutputConfigInfo(String szFilePath)
	{
		String szFileText = VTUtil.LoadPropertiesFile(szFilePath);
		if (szFileText != null && szFileText.length() > 0)
		{
			m_ps.println("Configuration Information in File: " + szFilePath);
			m_ps.print(szFileText);
			//Output extra line breaks
			m_ps.println();
			m_ps.println();
		}
	}

	private void SearchMissingKeyFiles(Vector vecDirSet)
	{
		Vector MissingVec     = new Vector();    //Store the missing key files
		Iterator iter;
		File iterDir;

		for (iter = vecDirSet.iterator(); iter.hasNext(); )
		{
				iterDir = (File) iter.next();
				MissingVec.removeAllElements();

				// Only lib2 and Workplace directories have a key file list; any other name leaves
				// MissingVec empty and is reported as missing nothing.
				if (iterDir.getName().compareToIgnoreCase("lib2") == 0)
				{
					MissingVec = VTUtil.SearchKeyFiles(iterDir, m_szLib2KeyFileNames);
				}
				else if (iterDir.getName().compareToIgnoreCase("Workplace") == 0)
				{
					MissingVec = VTUtil.SearchKeyFiles(iterDir, m_szWorkplaceKeyFileNames);
				}
				
				if (MissingVec.size() == 0)
				{
					m_ps.println("No key files missing in " + iterDir.getAbsolutePath());
				}
				else
				{
					//Output missing key files
					m_ps.print("Key files missing in " + iterDir.getAbsolutePath() + " are: ");
					Iterator iterMissing; 
					for (iterMissing = MissingVec.iterator(); iterMissing.hasNext(); )
					{
						String strMissFile = (String) iterMissing.next();
						m_ps.print(strMissFile + ";  ");
					}
				}

				m_ps.println();
				m_ps.println();
		}		
	}

	public void TranverseDir(File startDir)
	{
		System.out.println("Scanning " + startDir.getPath() + " and sub folders ...");

		//Init the level counter to 0
		ScanFileVersion(startDir, 0);
	}	//TranverseDir()
	
	private void ScanFileVersion(File sourceDir, int nLevelCount)
	{
		// filter the entries to scan
		int [] nAccpetFiles = new int [] { VTFileFilter.FILTER_DIRETORY, VTFileFilter.FILTER_FILE_JAR, VTFileFilter.FILTER_FILE_PROP };
		VTFileFilter JarFilter = new VTFileFilter(nAccpetFiles);

		File[] content = sourceDir.listFiles(JarFilter);
		
		//In case of unauthorized access, sourceDir.listFiles() will return null,
		//Avoid NullPointerException
		if (content == null)
			return;

		boolean bNewLine = false;
		//increase the counter
		nLevelCount ++;

		// look through files in this directory
		for (int i = 0; i < content.length; i++)
		{
			// avoid infinite recursion in system-defined
			// "." and ".." paths
			if (!content[i].getName().equals(".")
					&& !content[i].getName().equals(".."))
				{
					if (content[i].isFile())
					{
						String strOut = "";
						if (content[i].getName().toLowerCase().endsWith(".jar"))
							strOut = VTUtil.GetJARFileInfo(content[i], m_szOutputFormat);
						else if (content[i].getName().toLowerCase().endsWith(".properties"))
							strOut = VTUtil.GetPropFileInfo(content[i], m_szOutputFormat);

						// strOut stays empty for entries that are neither .jar nor .properties, so
						// they produce no output.
						if (strOut.length() > 0)
						{
							// bNewLine is local to each call, so in csv mode the header is written
							// once per directory, and only when that directory yields at least one
							// line.
							if (!bNewLine)
							{
								if (m_szOutputFormat.compareToIgnoreCase("csv") == 0)
								{
									String strHeader = VTUtil.GetLineBreak()
									+ "FileName" + ","
									+ "Size"     + ","
									+ "Last Modified Date" + ","
									+ "Properties";
									m_ps.println(strHeader);
								}

								bNewLine = true;
							}

							m_ps.println(strOut);
						}
					}
				}
		}

		//travel sub-directories
		for (int i = 0; i < content.length; i++)
		{
			// avoid infinite recursion in system-defined
			// "." and ".." paths
			if (content[i].getName().equals(".")
					|| content[i].getName().equals(".."))
			{
				//do nothing
			}	//if
			else if (content[i].isDirectory())
			{
				// Same rule as in FindFiles: only the start directory's immediate subfolders get a
				// progress line.
				if (nLevelCount < 2)
					System.out.println("Scanning " + content[i].getPath() + " and sub folders ...");
				ScanFileVersion(content[i],nLevelCount);
			}
		}

	}

	public void FindFiles(File startDir, String[] FileNames, int nLevelCount)
	{
		//accept only directories and jar files
		int [] nAccpetFiles = new int [] { VTFileFilter.FILTER_DIRETORY, VTFileFilter.FILTER_FILE_JAR };
		VTFileFilter JarFilter = new VTFileFilter(nAccpetFiles);
		String strCurrDirCanonicPath = "";

		//increase the counter
		nLevelCount ++;

		File[] content = startDir.listFiles(JarFilter);

		//In case of unauthorized access, startDir.listFiles() will return null,
		//Avoid NullPointerException
		try
		{
			// look through files in this directory
			for (int i = 0; i < content.length; i++)
			{
				// avoid infinite recursion in system-defined
				// "." and ".." paths
				if (!content[i].getName().equals(".")
						&& !content[i].getName().equals(".."))
				{
					if (content[i].isDirectory())
					{
						//Store the directories being scanned, in order
						//to avoid recursive loop
						try
						{
							strCurrDirCanonicPath = content[i].getCanonicalPath();
						}
						catch (IOException e)
						{
							strCurrDirCanonicPath = "";
						}

						// A directory already seen by canonical path is skipped, so a folder
						// reached again through a link is scanned only once.
						if (((strCurrDirCanonicPath.length() > 0) && (m_DirStructure.contains(strCurrDirCanonicPath))) || 
							(m_DirStructure.contains(content[i].getAbsolutePath())))
							continue;

						// On Linux getCanonicalPath() may not detect loops in the "proc" and "dev"
						// directories, so we need to omit them explicitly.
						if ( (VTUtil.GetOS() == VTUtil.LINUX_OS) && ( content[i].getName().equals("proc") ||
									content[i].getName().equals("dev") ) )
							continue;

						// The directory is recorded before recursing into it, so a loop back to it
						// from below is caught by the check above.
						if (strCurrDirCanonicPath.length() > 0)
							m_DirStructure.addElement(strCurrDirCanonicPath);

						// nLevelCount is 1 for the start directory's direct children, so only
						// those print a progress line; deeper levels stay quiet.
						if (nLevelCount < 2)
							System.out.println("Scanning " + content[i].getAbsolutePath() + "...");
						FindFiles(content[i], FileNames, nLevelCount);
					}	//if
					else if (content[i].isFile())
					{
						//Does the file match the pattern?
						for (int nFile = 0; nFile < FileNames.length; nFile++)
						{
							if (content[i].getName().compareToIgnoreCase(FileNames[nFile]) == 0)
							{
								//Add the file to the vector if the name matches
								m_KeyFilesVec.add(content[i].getAbsoluteFile());
							}
						}	//for
					}	//else if
				}	//if
			}
		}
		catch (NullPointerException e)
		{
		}
	}	// FindFiles()


	private Vector FindInstallDir()
	{
		Vector vecDirSet = new Vector();
		
		//If the string m_strStartDir is not initialized, start from the
		//root directory on Windows or the user's home directory on Linux
		if ( (m_strStartDir == null) || (m_strStartDir.length() == 0) )
		{
			// On Windows "\\" is the root of the current drive; on Linux the search starts at the
			// user's home directory.
			if (VTUtil.GetOS() == VTUtil.WINDOWS_OS)
				m_strStartDir = "\\";	//Windows
			else
				m_strStartDir = System.getProperty("user.home");	//Linux
		}

		//Find the key files below the start directory
		m_DirStructure.clear();
		// The search matches only these two names, ignoring case, so a directory qualifies only if
		// it holds javaapi.jar or soap.jar.
		FindFiles(new File(m_strStartDir), new String [] { "javaapi.jar", "soap.jar" }, 0);

		Iterator iter;

		for (iter = m_KeyFilesVec.iterator(); iter.hasNext(); )
		{
			File iterFile = (File) iter.next();

			//Test if the key file is located under a directory "WEB-INF\lib" under "Workplace"
			//or under a directory "lib2"
			String strFilePath = iterFile.getParent();    //it should be "lib"
			if (strFilePath != null)
			{
				// This is a string test on the whole parent path, e.g.
				// "C:\FileNet\Workplace\WEB-INF\lib" matches, while a path ending in "lib2" does
				// not and falls to the next branch.
				if (strFilePath.endsWith("lib"))
				{
					File libDir = iterFile.getParentFile();  //it should be "lib";
					if (libDir != null)
					{
						File webInfDir = libDir.getParentFile();
						if (webInfDir != null)
						{
							if (webInfDir.getName().compareToIgnoreCase("WEB-INF") == 0)
							{
								//We find out a directory structure like \WEB-INF\lib
								//under it we should have all the key files
								File workplaceDir = webInfDir.getParentFile();
								if (workplaceDir != null)
								{
									// Only the chain Workplace\WEB-INF\lib, compared ignoring
									// case, yields a candidate; the Workplace directory is stored,
									// not lib.
									if (workplaceDir.getName().compareToIgnoreCase("Workplace") == 0)
										vecDirSet.add(workplaceDir);
								}	//if workplaceDir != null
							}	//if webInfDir == "WEB-INF"
						}	//if webInfDir != null
					}	//if libDir != null
				}	//if the file is installed under "lib"
				else if (strFilePath.endsWith("lib2"))
				{
					//If the jar file is installed under "lib2", we should have all
					//the key files there
					vecDirSet.add(iterFile.getParentFile());
				}	//if the file is installed under "lib2"
			}	//if strFilePath != null
		}	//for m_KeyFilesVec

		//Eliminate duplicated install path from the vector
		RemoveDupInstallDir(vecDirSet);

		return vecDirSet;
	}	//FindInstallDir()

	//-------------------------------------------------------------------
	// Eliminates install directories whose absolute paths are equal,
	// ignoring case.
	private void RemoveDupInstallDir(Vector vecDirSet)
	{
		// Entries are rebuilt from a copy so the first of each case-insensitive path is kept and
		// the original order is preserved.
		Vector vecDupDir = (Vector) vecDirSet.clone();
		vecDirSet.removeAllElements();

		Iterator iterDup, iterInst;
		
		for (iterDup = vecDupDir.iterator(); iterDup.hasNext(); )
		{
			File iterDupDir = (File) iterDup.next();
			String strDupFile = iterDupDir.getAbsolutePath();	//get the absolute path of the file

			boolean bFound = false;
			for (iterInst = vecDirSet.iterator(); (iterInst.hasNext()) && (!bFound); )
			{
				File IterInstDir = (File) iterInst.next();
				String strInstFile = IterInstDir.getAbsolutePath();
				if (strInstFile.compareToIgnoreCase(strDupFile) == 0)
					bFound = true;
			}
			
			if (!bFound)
				vecDirSet.add(iterDupDir);
		}
		
		vecDupDir.removeAllElements();
	}	//RemoveDupInstallDir()

}	//class versionAE
