/*
 * Unit tests for VTUtil and VTFileFilter, run on files made in a temporary folder, covering size
 * rounding to kilobytes, extension and directory matching in the filter, and the release of the
 * jar's file handle after GetJARFileInfo.
 */
package com.fentanix.versionUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VTUtilTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void fileSizeRoundsToNearestKB() throws Exception
	{
		assertEquals("0 KB", VTUtil.GetFileSizeInKB(sized(0)));
		// A single byte is expected to show 1 KB rather than 0, 1535 bytes still shows 1 KB, and
		// 1536 bytes reaches 2 KB.
		assertEquals("1 KB", VTUtil.GetFileSizeInKB(sized(1)));
		assertEquals("1 KB", VTUtil.GetFileSizeInKB(sized(1535)));
		assertEquals("2 KB", VTUtil.GetFileSizeInKB(sized(1536)));
	}

	@Test
	public void fileFilterIgnoresExtensionCaseAndTakesDirectoriesOnlyForType1() throws Exception
	{
		File jar = m_tmp.newFile("LIB.JAR");
		// A folder named sub.jar shows that a directory passes only when FILTER_DIRETORY is among
		// the requested types, whatever its name.
		File dir = m_tmp.newFolder("sub.jar");
		assertTrue(new VTFileFilter(VTFileFilter.FILTER_FILE_JAR).accept(jar));
		assertFalse(new VTFileFilter(VTFileFilter.FILTER_FILE_PROP).accept(jar));
		assertFalse(new VTFileFilter(VTFileFilter.FILTER_FILE_JAR).accept(dir));
		assertTrue(new VTFileFilter(new int[] { VTFileFilter.FILTER_FILE_PROP, VTFileFilter.FILTER_DIRETORY }).accept(dir));
	}

	@Test
	public void jarInfoClosesTheJar() throws Exception
	{
		// On Linux, each open descriptor is a link under /proc/self/fd; the test is skipped where
		// that folder is absent, and it fails if any link still resolves to the jar after the
		// call.
		File fdDir = new File("/proc/self/fd");
		Assume.assumeTrue(fdDir.isDirectory());
		File jar = m_tmp.newFile("core.jar");
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(jar), new Manifest());
		jos.putNextEntry(new ZipEntry("core-ver.properties"));
		jos.write("build=1".getBytes("UTF-8"));
		jos.close();

		assertTrue(VTUtil.GetJARFileInfo(jar, VTUtil.TXT_FORMAT).contains("build=1"));
		for (File fd : fdDir.listFiles())
		{
			assertFalse(jar.getCanonicalPath().equals(fd.getCanonicalPath()));
		}
	}

	/**
	 * Creates an empty temporary file and sets its length to exactly nLength bytes.
	 */
	private File sized(long nLength) throws Exception
	{
		File file = m_tmp.newFile();
		RandomAccessFile raf = new RandomAccessFile(file, "rw");
		raf.setLength(nLength);
		raf.close();
		return file;
	}
}
