/*
 * Accepts a File when it matches any of the configured type codes: FILTER_DIRETORY accepts
 * directories, and each other code accepts a regular file whose name ends with one extension,
 * compared case-insensitively.
 */
package com.fentanix.versionUtil;

import java.io.File;
import java.io.FileFilter;

public class VTFileFilter implements FileFilter 
{
	public final static int FILTER_DIRETORY = 1;
	public final static int FILTER_FILE_JAR = 2;
	public final static int FILTER_FILE_PROP = 3;
	public final static int FILTER_FILE_XML = 4;
	public final static int FILTER_FILE_BIN = 5;
	public final static int FILTER_FILE_EXE = 6;
	public final static int FILTER_FILE_DLL = 7;
	public final static int FILTER_FILE_OCX = 8;


	/**
	 * Type codes checked by accept; an array passed to the second constructor is kept by
	 * reference, so later changes to that array alter the filter.
	 */
	int[] m_filterTypes = null;
	  
	public VTFileFilter(int type)
	{
		m_filterTypes = new int[]{type};
	}
	 
	public VTFileFilter(int[] type)
	{
		m_filterTypes = type;
	}
	
	public boolean accept(File f)
	{
	      boolean isFolder = f.isDirectory();
	      boolean isFile = f.isFile();
	      // Lower-casing the name lets, for example, a file named "Lib.JAR" pass a FILTER_FILE_JAR
	      // filter.
	      String szLowerCaseFileName = (f.getName()).toLowerCase();	      
	      
	      // Returns true at the first code that matches; a code with no branch below never
	      // matches, and an empty array rejects everything.
	      for ( int i=0; i<m_filterTypes.length; i++ )
	      {
			if (m_filterTypes[i] == FILTER_DIRETORY && isFolder)
			{
				return true;
			}
			else if (m_filterTypes[i] == FILTER_FILE_BIN && isFile && (szLowerCaseFileName.endsWith(".bin"))) 
			{
				return true;
			}
			else if (m_filterTypes[i] == FILTER_FILE_DLL && isFile && (szLowerCaseFileName.endsWith(".dll")) ) 
			{
				return true;
			}
			else if (m_filterTypes[i] == FILTER_FILE_XML && isFile && (szLowerCaseFileName.endsWith(".xml")) ) 
			{
				return true;
			}
			else if (m_filterTypes[i] == FILTER_FILE_PROP && isFile && (szLowerCaseFileName.endsWith(".properties")) )
			{
				return true;
			}
			else if (m_filterTypes[i] == FILTER_FILE_OCX && isFile && (szLowerCaseFileName.endsWith(".ocx")) )
			{
				return true;
			}
			else if (m_filterTypes[i] == FILTER_FILE_JAR && isFile && (szLowerCaseFileName.endsWith(".jar")) )
			{
				return true;
			}
			else if (m_filterTypes[i] == FILTER_FILE_EXE && isFile && (szLowerCaseFileName.endsWith(".exe")) )
			{
				return true;
			}
		}
		
		return false;
	}
}
