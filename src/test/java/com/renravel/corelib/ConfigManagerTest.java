/*
 * Checks ConfigManager's merging of plists parsed with xmlwise. A bundled config and then a synced
 * one are applied with true, and a key must take its latest value while keys only in the first map
 * stay. Arrays keep their item types, and getRawPlist must parse back into the same map shapes.
 * Each test starts from an empty configuration set in setUp.
 */
package com.renravel.corelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import xmlwise.Plist;
import xmlwise.XmlParseException;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigManagerTest {

	/**
	 * XML declaration and opening plist tag placed before each test body.
	 */
	private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\">";

	@Before
	public void setUp() {
		ConfigManager.setContext(RuntimeEnvironment.getApplication());
		// An empty map passed with false before each test, so no earlier configuration is seen.
		ConfigManager.getInstance().configureWithHashMap(new HashMap(), false);
	}

	@Test
	public void bundledConfigThenSyncedSettingsDeepMerge() throws Exception {
		ConfigManager config = ConfigManager.getInstance();
		config.configureWithHashMap((HashMap) Plist.fromXml(HEAD + "<dict>"
				+ "<key>ConfigDatabase</key><dict><key>DatabaseURL</key><string>http://127.0.0.1/a.gz</string>"
				+ "<key>SyncPeriod</key><integer>3600</integer></dict>"
				+ "<key>Support</key><dict><key>SupportEmail</key><string>a@b.c</string></dict>"
				+ "<key>Tags</key><array><string>x</string><true/></array>"
				+ "</dict></plist>"), true);
		// The second map changes only SyncPeriod inside ConfigDatabase and adds Review. So
		// DatabaseURL and Support must survive, and SyncPeriod must go from 3600 to 60.
		config.configureWithHashMap((HashMap) Plist.fromXml(HEAD + "<dict>"
				+ "<key>ConfigDatabase</key><dict><key>SyncPeriod</key><integer>60</integer></dict>"
				+ "<key>Review</key><dict><key>Delay</key><real>1.5</real></dict>"
				+ "</dict></plist>"), true);

		HashMap db = config.hashmapForKey("ConfigDatabase");
		assertEquals("http://127.0.0.1/a.gz", db.get("DatabaseURL"));
		assertEquals(Integer.valueOf(60), db.get("SyncPeriod"));
		assertEquals("a@b.c", config.hashmapForKey("Support").get("SupportEmail"));
		assertEquals(1.5, ((Number) config.hashmapForKey("Review").get("Delay")).doubleValue(), 0);
		// An array stays an ArrayList with a String and a Boolean; hashmapForKey on a
		// non-dictionary key returns null.
		ArrayList tags = (ArrayList) config.configForKey("Tags");
		assertEquals("x", tags.get(0));
		assertEquals(Boolean.TRUE, tags.get(1));
		assertNull(config.hashmapForKey("Tags"));
		// The raw plist must parse back with ConfigDatabase still a dictionary.
		assertSame(HashMap.class, Plist.fromXml(config.getRawPlist()).get("ConfigDatabase").getClass());
	}

	@Test(expected = XmlParseException.class)
	public void malformedPlistIsRefused() throws Exception {
		// The inner dict is never closed, so parsing must throw.
		Plist.fromXml(HEAD + "<dict><key>Support</key><dict></plist>");
	}
}
