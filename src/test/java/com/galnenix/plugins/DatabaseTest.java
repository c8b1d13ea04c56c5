/*
 * Exercises the Database table store under Robolectric, with every test working on table "t" in
 * database "db". setUp sets the platform context before opening the database and creating the
 * table, and tearDown closes the database before clearing the context. The tests check that values
 * come back as UTF-8 text and are replaced by key. They also check that values survive a close and
 * reopen, that keys are listed as a JSON array, and what reads give after an item is removed or
 * the table is dropped.
 */
package com.galnenix.plugins;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	@Before
	public void setUp() throws Exception {
		Platform.setCurrentContext(RuntimeEnvironment.getApplication());
		Database.open("db");
		Database.createTable("t");
	}

	@After
	public void tearDown() {
		Database.close();
		Platform.setCurrentContext(null);
	}

	@Test
	public void storesUtf8ValuesAndReplacesByKey() throws Exception {
		Database.setItem("t", "k", "héllo".getBytes("UTF-8"));
		assertEquals("héllo", Database.getItem("t", "k"));
		Database.setItem("t", "k", "new".getBytes("UTF-8"));
		assertEquals("new", Database.getItem("t", "k"));
		// getKeys returns a JSON array text, and the key written twice is listed only once.
		assertEquals("[\"k\"]", Database.getKeys("t"));
		Database.close();
		// Reopening the same database name shows that the replaced value was stored, not only held
		// in the open handle.
		Database.open("db");
		assertEquals("new", Database.getItem("t", "k"));
	}

	@Test
	public void keysRemovalAndDrop() throws Exception {
		Database.setItem("t", "a", "1".getBytes("UTF-8"));
		Database.setItem("t", "b", "2".getBytes("UTF-8"));
		// getKeysCache gives the key count, here 2. The getKeyIndex calls below are read after it.
		assertEquals(2, Database.getKeysCache("t"));
		assertEquals("b", Database.getKeyIndex(1));
		// Index 2 is one past the last key, and the expected result is an empty string rather than
		// an exception.
		assertEquals("", Database.getKeyIndex(2));
		Database.removeItem("t", "a");
		assertEquals("[\"b\"]", Database.getKeys("t"));
		Database.dropTable("t");
		// Reading from a dropped table is expected to give an empty string.
		assertEquals("", Database.getItem("t", "b"));
	}
}
