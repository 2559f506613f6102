package com.renravel.parenting;

import com.renravel.parenting.utilities.GenericUtilities;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Puts the app in the state the loading screen leaves it in: config loaded, the content database
 * the build makes synced into place, the reference database joined from its asset parts.
 */
public class ParentingData {

	public static Parenting install() throws IOException {
		Parenting app = (Parenting) RuntimeEnvironment.getApplication();
		app.init(R.raw.parsedconfig, "com.renravel.parenting");
		// REPLACE_EXISTING lets each test's install overwrite a content database that an earlier
		// test in the same run changed.
		Files.copy(new File("target/content.db").toPath(), new File(app.getContentDBPath()).toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		GenericUtilities.reassembleDatabase(app, referenceDb(), "reference.db.part.%d");
		return app;
	}

	/**
	 * Tests open this file directly, so it has to be the file install passes to
	 * reassembleDatabase.
	 */
	public static File referenceDb() {
		return new File(RuntimeEnvironment.getApplication().getCacheDir(), "com.renravel.parenting.reference.db");
	}
}
