/*
 * Runs versionAE end to end in a separate JVM against directory trees built under a temporary
 * folder, then checks the exit status, the console text and the report file. Each test builds jars
 * with writeJar, giving each one a chosen Implementation-Version and an optional -ver.properties
 * entry. It then calls run with a fresh working directory and reads the report either from that
 * directory or from the -output path. run leaves the merged console text in m_szOutput, and
 * m_jvmOptions must be set before run to add system properties to the child's command line.
 */
package com.fentanix.versionAE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the real program in a child JVM, since main calls System.exit, on a tree made here.
 */
public class versionAEJobTest
{
	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	/**
	 * Holds stdout and stderr of the last run, merged, so error messages can be matched.
	 */
	private String m_szOutput = "";
	/**
	 * Extra JVM arguments placed before -classpath; a test replaces the list when it needs a
	 * different os.name or user.home.
	 */
	private List<String> m_jvmOptions = new ArrayList<String>();

	@Test
	public void helpPrintsUsageAndWritesNothing() throws Exception
	{
		File workDir = m_tmp.newFolder("work");
		// -help must exit with 1, and the still empty working directory shows that no default
		// report was created.
		assertEquals(1, run(workDir, "-help"));
		assertTrue(m_szOutput.contains("USAGE: java -classpath"));
		assertEquals(0, workDir.list().length);
	}

	@Test
	public void txtReportListsCandidatesMissingFilesAndVersions() throws Exception
	{
		File root = m_tmp.newFolder("tree");
		File lib = new File(root, "Workplace/WEB-INF/lib");
		lib.mkdirs();
		// The expected candidates are Workplace, which holds javaapi.jar and bootstrap.properties,
		// and lib2; lib holds a javaapi.jar whose version, decoy, must not be reported.
		writeJar(new File(lib, "javaapi.jar"), "7.1", "build=77");
		writeJar(new File(lib, "soap.jar"), "2.0", null);
		write(new File(root, "Workplace/WEB-INF/bootstrap.properties"), "host=example\n");
		write(new File(root, "Workplace/WEB-INF/bad.properties"), "dir=C:\\users\\x\n");
		new File(root, "lib2").mkdirs();
		writeJar(new File(root, "lib2/soap.jar"), "2.0", null);
		new File(root, "lib").mkdirs();
		writeJar(new File(root, "lib/javaapi.jar"), "decoy", null);
		// The link points back at root, so a walk that followed links would never end; the run is
		// still expected to finish with status 0.
		Files.createSymbolicLink(new File(root, "loop").toPath(), root.toPath());

		File workDir = m_tmp.newFolder("work");
		assertEquals(0, run(workDir, "-srchdir", root.getPath()));
		String szReport = read(new File(workDir, "AEVersion_Info.txt"));

		String szCandidates = lineStartingWith(szReport, "Install Candidate Location(s) : ");
		// String.split drops the trailing empty string left by the final semicolon, so two
		// locations give a size of exactly 2.
		List<String> candidates = Arrays.asList(szCandidates.substring(szCandidates.indexOf(": ") + 2).trim().split(";\\s*"));
		assertEquals(szCandidates, 2, candidates.size());
		String szSep = File.separator;
		// Candidate order is not fixed, so the Workplace index is found first and the other entry
		// must then end in lib2.
		int nWorkplace = candidates.get(0).endsWith(szSep + "Workplace") ? 0 : 1;
		assertTrue(szCandidates, candidates.get(nWorkplace).endsWith(szSep + "Workplace"));
		assertTrue(szCandidates, candidates.get(1 - nWorkplace).endsWith(szSep + "lib2"));

		// Missing files are listed as paths relative to the candidate, each followed by a
		// semicolon; the files that do exist must not appear.
		String szWorkplaceMissing = lineStartingWith(szReport, "Key files missing in " + candidates.get(nWorkplace) + " are: ");
		assertTrue(szWorkplaceMissing.contains(szSep + "WEB-INF" + szSep + "WcmApiConfig.properties;"));
		assertTrue(szWorkplaceMissing.contains(szSep + "download" + szSep + "wcm.jar;"));
		assertFalse(szWorkplaceMissing.contains("javaapi.jar"));
		assertFalse(szWorkplaceMissing.contains("bootstrap.properties"));
		String szLib2Missing = lineStartingWith(szReport, "Key files missing in " + candidates.get(1 - nWorkplace) + " are: ");
		// lib2 holds only soap.jar, so exactly these three key files remain, in this order, each
		// followed by a semicolon and two spaces.
		assertTrue(szLib2Missing.endsWith("are: " + szSep + "activation.jar;  " + szSep + "connector.jar;  " + szSep + "mailapi.jar;  "));

		assertTrue(szReport.contains("Implementation-Version = 7.1\n"));
		assertTrue(szReport.contains("build=77\n"));
		// The small jars written here fall under the kilobyte rounding that VTUtilTest pins down
		// and show as 1 KB.
		assertTrue(szReport.contains("Size\t = \t1 KB\n"));
		assertTrue(szReport.contains("host = example\n"));
		// lib is not a candidate, so the version of the jar inside it must not reach the report.
		assertFalse(szReport.contains("Implementation-Version = decoy"));
		assertTrue(szReport.contains(szSep + "bad.properties\n"));
	}

	@Test
	public void unknownOsBreaksLinesAndSearchesHome() throws Exception
	{
		File root = m_tmp.newFolder("home");
		new File(root, "lib2").mkdirs();
		writeJar(new File(root, "lib2/soap.jar"), "3.0", null);

		File workDir = m_tmp.newFolder("work");
		// os.name gets a value the program is expected not to recognise, and user.home points at
		// the test tree; with no -srchdir, the search is expected to start from that home.
		m_jvmOptions = Arrays.asList("-Dos.name=Mac OS X", "-Duser.home=" + root.getPath());
		assertEquals(0, run(workDir));
		String szReport = read(new File(workDir, "AEVersion_Info.txt"));

		assertTrue(szReport, szReport.contains("Install Candidate Location(s) : " + new File(root, "lib2").getAbsolutePath() + ";"));
		assertTrue(szReport.contains("\nImplementation-Version = 3.0\n"));
		assertFalse(szReport.contains("null"));
	}

	@Test
	public void csvReportQuotesRowsAndDoublesQuotes() throws Exception
	{
		File root = m_tmp.newFolder("tree");
		new File(root, "lib2").mkdirs();
		File soap = new File(root, "lib2/soap.jar");
		// The version contains double quotes, which the CSV report must double.
		writeJar(soap, "3.0 \"beta\"", null);

		File workDir = m_tmp.newFolder("work");
		File out = new File(m_tmp.getRoot(), "report.csv");
		assertEquals(0, run(workDir, "-outputfrmt", "csv", "-srchdir", root.getPath(), "-output", out.getPath()));
		String szReport = read(out);

		// The header row is followed by quoted fields: the absolute path, the size, then a
		// last-modified date whose value is not checked.
		assertTrue(szReport.contains("\nFileName,Size,Last Modified Date,Properties\n\"" + soap.getAbsolutePath() + "\",\"1 KB\",\""));
		assertTrue(szReport.contains("\nImplementation-Version = 3.0 \"\"beta\"\"\n"));
		// A line holding only a closing quote and a comma ends the multi-line Properties field.
		assertTrue(szReport.contains("\n\",\n"));
		// With -output given, nothing may be written to the working directory.
		assertEquals(0, workDir.list().length);
	}

	@Test
	public void unopenableOutputPrintsErrorAndWritesNothing() throws Exception
	{
		File root = m_tmp.newFolder("tree");
		File workDir = m_tmp.newFolder("work");
		// The parent folder does not exist, so the report cannot be opened there; the exit status
		// is left unchecked, and the test only expects the path printed and no folder or file
		// created.
		File out = new File(m_tmp.getRoot(), "missing/report.txt");
		run(workDir, "-srchdir", root.getPath(), "-output", out.getPath());
		assertTrue(m_szOutput, m_szOutput.contains(out.getPath()));
		assertFalse(out.getParentFile().exists());
		assertEquals(0, workDir.list().length);
	}

	/**
	 * Launches the java binary under java.home with this test's own class path, so the child runs
	 * the classes under test; output.log is overwritten on every call, and waitFor blocks until
	 * the child exits.
	 */
	private int run(File workDir, String... args) throws Exception
	{
		List<String> cmd = new ArrayList<String>();
		cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
		cmd.addAll(m_jvmOptions);
		cmd.add("-classpath");
		cmd.add(System.getProperty("java.class.path"));
		cmd.add(versionAE.class.getName());
		cmd.addAll(Arrays.asList(args));
		File log = new File(m_tmp.getRoot(), "output.log");
		int nStatus = new ProcessBuilder(cmd).directory(workDir).redirectErrorStream(true).redirectOutput(log).start().waitFor();
		m_szOutput = read(log);
		return nStatus;
	}

	/**
	 * Writes a jar whose manifest carries szVersion; with szVerText it also adds an entry named
	 * from the jar name minus its last four characters, so soap.jar gives soap-ver.properties.
	 */
	private static void writeJar(File file, String szVersion, String szVerText) throws Exception
	{
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, szVersion);
		JarOutputStream jos = new JarOutputStream(new FileOutputStream(file), manifest);
		if (szVerText != null)
		{
			String szName = file.getName();
			jos.putNextEntry(new ZipEntry(szName.substring(0, szName.length() - 4) + "-ver.properties"));
			jos.write(szVerText.getBytes("UTF-8"));
			jos.closeEntry();
		}
		jos.close();
	}

	private static void write(File file, String szText) throws Exception
	{
		Files.write(file.toPath(), szText.getBytes("UTF-8"));
	}

	private static String read(File file) throws Exception
	{
		return new String(Files.readAllBytes(file.toPath()), "UTF-8");
	}

	/**
	 * Returns the first line with the prefix, failing the test when none matches.
	 */
	private static String lineStartingWith(String szText, String szPrefix)
	{
		for (String szLine : szText.split("\n"))
		{
			if (szLine.startsWith(szPrefix))
				return szLine;
		}
		throw new AssertionError("no line starts with " + szPrefix);
	}
}
