package com.selladex.documnet.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AddFileScreenTest {

	@Test
	public void startsFromTheLauncherOnAddFile() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.selladex.documnet.scan");
		assertEquals(AddFileScreen.class.getName(), launch.getComponent().getClassName());
		AddFileScreen screen = Robolectric.buildActivity(AddFileScreen.class, launch).setup().get();

		assertTrue(RuntimeEnvironment.getApplication() instanceof SharedVariables);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.add_file).getVisibility());
		assertTrue(new File(SharedVariables.appRootDir, "DocScanFiles").isDirectory());
	}
}
