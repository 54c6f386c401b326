/*
 * Checks how versionAE.parseArgument fills the private fields of a versionAE instance, reading
 * each one back by name through reflection.
 */
package com.fentanix.versionAE;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

public class ParseArgumentTest
{
	@Test
	public void valuesFollowTheirOptionOnly() throws Exception
	{
		versionAE ae = new versionAE();
		// Stray tokens are skipped, a repeated -output keeps the last value, and the format given
		// as xml is expected to stay txt.
		versionAE.parseArgument(ae, new String[] { "stray", "-srchdir", "/a", "extra", "-output", "first", "-output", "second", "-outputfrmt", "xml" });
		assertEquals("/a", field(ae, "m_strStartDir"));
		assertEquals("second", field(ae, "m_outputPath"));
		assertEquals("txt", field(ae, "m_szOutputFormat"));

		// A second call on the same instance expects option names to match regardless of case and
		// the value to be lowered.
		versionAE.parseArgument(ae, new String[] { "-OUTPUTFRMT", "CSV" });
		assertEquals("csv", field(ae, "m_szOutputFormat"));
	}

	private static Object field(versionAE ae, String szName) throws Exception
	{
		Field f = versionAE.class.getDeclaredField(szName);
		f.setAccessible(true);
		return f.get(ae);
	}
}
