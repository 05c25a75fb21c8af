/*
 * Checks FileIO's two readers against files written to a JUnit temporary directory: open turns a
 * CSV into a uid-to-page map, and openProperties loads key=value lines into a Properties object.
 * Each reader is also given a path that does not exist, which fixes their fallbacks: null from
 * open, an empty Properties from openProperties.
 */
package com.dalrelia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileIOTest {

	@TempDir
	Path dir;

	@Test
	void openReadsUidPagePairs() throws Exception {
		Path csv = dir.resolve("products.csv");
		// Of the six data rows only two survive: besides the row with no page and the row with an
		// empty uid, the row carrying a third field is dropped too rather than cut down to two.
		Files.writeString(csv, "uid, page\n"
							 + "default, https://example.com/\n"
							 + "0A1B2C3D, https://example.com/old\n"
							 + "4E5F6A7B\n"
							 + ", https://example.com/no-uid\n"
							 + "4E5F6A7B, https://example.com/2, extra\n"
							 + "0A1B2C3D, https://example.com/new\n");

		// header skipped, values stripped, incomplete rows dropped, the later row of a uid wins
		assertEquals(Map.of("default", "https://example.com/", "0A1B2C3D", "https://example.com/new"),
					 FileIO.open(csv.toString()));
		// A missing CSV yields null, not an empty map, so a caller has to tell the two apart.
		assertNull(FileIO.open(dir.resolve("missing.csv").toString()));
	}

	@Test
	void openPropertiesReadsKeys() throws Exception {
		Path file = dir.resolve("prod_pres_config.properties");
		Files.writeString(file, "path=/tmp/products.csv\ntimeout=500\n");

		// Every value comes back as a string, so the timeout is compared as "500".
		Properties properties = FileIO.openProperties(file.toString());
		assertEquals("/tmp/products.csv", properties.getProperty("path"));
		assertEquals("500", properties.getProperty("timeout"));
		// a missing file leaves Main with its defaults
		assertTrue(FileIO.openProperties(dir.resolve("missing.properties").toString()).isEmpty());
	}
}
