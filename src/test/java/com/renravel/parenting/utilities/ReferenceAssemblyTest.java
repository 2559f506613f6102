/*
 * Checks that the reference database is joined from its asset parts. ParentingData.install() must
 * produce a file byte-for-byte equal to target/reference.db, and the joined database must answer
 * key lookups. A failed join, here from a part pattern that names no assets, throws IOException
 * and leaves neither the database nor its ".temp" file behind. The next join with the right
 * pattern then succeeds.
 */
package com.renravel.parenting.utilities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renravel.parenting.ParentingData;
import com.renravel.parenting.data.DataHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ReferenceAssemblyTest {

	@Test
	public void assetPartsJoinIntoTheReferenceDatabase() throws Exception {
		File db = ParentingData.referenceDb();
		// The database must not exist before install runs; otherwise this test could not show that
		// install creates it.
		assertFalse(GenericUtilities.isDatabaseExist(db));

		ParentingData.install();

		assertTrue(GenericUtilities.isDatabaseExist(db));
		assertArrayEquals(Files.readAllBytes(new File("target/reference.db").toPath()), Files.readAllBytes(db.toPath()));
		assertEquals("SecondYear", DataHelper.getInstance(RuntimeEnvironment.getApplication()).getReferenceContentItemByKey(4).getAppUniqueKey());
	}

	@Test
	public void failedJoinLeavesNoFileSoTheLoadingScreenTriesAgain() throws Exception {
		File db = ParentingData.referenceDb();
		try {
			GenericUtilities.reassembleDatabase(RuntimeEnvironment.getApplication(), db, "missing.part.%d");
			fail();
		} catch (IOException expected) {
		}
		assertFalse(GenericUtilities.isDatabaseExist(db));
		// The join writes to "<db>.temp" first, and that file is gone after a failure as well.
		assertFalse(new File(db.getPath() + ".temp").exists());

		GenericUtilities.reassembleDatabase(RuntimeEnvironment.getApplication(), db, "reference.db.part.%d");
		assertEquals(new File("target/reference.db").length(), db.length());
	}
}
