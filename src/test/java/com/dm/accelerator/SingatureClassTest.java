/*
 * Checks SingatureClass against the package manager's record for this app: the package name, an
 * empty string when the record has no signatures, and the first signature's string when it has
 * several.
 */
package com.dm.accelerator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SingatureClassTest {

    @Test
    public void packageSignatureThroughTheNativeLibrary() {
        Application app = RuntimeEnvironment.getApplication();
        SingatureClass signature = new SingatureClass();
        assertEquals("com.dm.accelerator", signature.getPackageName(app));
        // The mutable package info edits the record that later getPackageInfo calls read, so the
        // next getPackageSign sees the change.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = null;
        assertEquals("", signature.getPackageSign(app));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature("3082abcd"), new Signature("ffff")};
        assertEquals("3082abcd", signature.getPackageSign(app));
    }
}
