/*
 * Reads the installed app's package info with its permissions. It checks that the permission named
 * by Manifest.permission.C2D_MESSAGE is declared exactly once and is also requested.
 */
package it.tinygames.furyroads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.DorbeVik.I2Localization.Manifest;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {

	@Test
	public void declaresAndUsesThePermissionThatManifestNames() throws Exception {
		PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager()
			.getPackageInfo("it.tinygames.furyroads", PackageManager.GET_PERMISSIONS);
		// Counting matches, rather than just finding one, also fails on a duplicate declaration.
		assertEquals(1, Arrays.stream(info.permissions).map(p -> p.name).filter(Manifest.permission.C2D_MESSAGE::equals).count());
		assertTrue(Arrays.asList(info.requestedPermissions).contains(Manifest.permission.C2D_MESSAGE));
	}
}
