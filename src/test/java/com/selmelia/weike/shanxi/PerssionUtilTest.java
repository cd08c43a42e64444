/*
 * Tests PerssionUtil under Robolectric: each test gets a freshly set-up Activity and its
 * application shadow, grants or denies runtime permissions through that shadow, then calls
 * PerssionUtil and asserts on its return value or on the last permission request ShadowActivity
 * recorded. The check tests cover the ordinary path and a manufacturer-switched path whose answer
 * comes from app-ops. The request tests confirm that only denied permissions are asked for, under
 * the given request code, and that nothing is asked when none are denied.
 */
package com.selmelia.weike.shanxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PerssionUtilTest {
    private Activity activity;
    private ShadowApplication app;

    @Before
    public void setUp() {
        // setup() drives the activity through its lifecycle so it can accept and record
        // requestPermissions calls.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Grants and denials are made on the application shadow, which is what permission checks
        // against this activity's context consult.
        app = shadowOf((Application) activity.getApplicationContext());
    }

    @Test
    public void checkPermissionFollowsGrantOnOrdinaryDevice() {
        app.grantPermissions(Manifest.permission.CAMERA);
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);

        assertTrue(PerssionUtil.checkPermission(activity, Manifest.permission.CAMERA));
        assertFalse(PerssionUtil.checkPermission(activity, Manifest.permission.RECORD_AUDIO));
        assertTrue(PerssionUtil.isPermissionValid(activity, Manifest.permission.CAMERA));
        assertFalse(PerssionUtil.isPermissionValid(activity, Manifest.permission.RECORD_AUDIO));
    }

    @Test
    public void checkPermissionOnMiuiAnswersFromAppOps() throws Exception {
        // Setting this manufacturer makes checkPermission take its app-ops branch instead of
        // reading the runtime grant.
        ShadowBuild.setManufacturer("Xiaomi");
        app.denyPermissions(Manifest.permission.CAMERA);
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        // app-ops allows the op, so the denied runtime permission is not consulted
        assertTrue(PerssionUtil.checkPermission(activity, Manifest.permission.CAMERA));
        // not in the op map: false even though granted
        assertFalse(PerssionUtil.checkPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION));

        // The manager's internal service is swapped for a proxy so that every checkOperation call
        // reports MODE_IGNORED; any other method returns null.
        AppOpsManager manager = (AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE);
        Class<?> service = Class.forName("com.android.internal.app.IAppOpsService");
        Object ignoring = Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> method.getName().startsWith("checkOperation")
                        ? AppOpsManager.MODE_IGNORED : null);
        ReflectionHelpers.setField(manager, "mService", ignoring);
        // With the op now ignored, CAMERA reads as not granted, showing the result follows app-ops
        // and not the runtime grant.
        assertFalse(PerssionUtil.checkPermission(activity, Manifest.permission.CAMERA));
    }

    @Test
    public void requestPermissionsAsksOnlyForDeniedOnes() {
        app.grantPermissions(Manifest.permission.CAMERA);
        app.denyPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowActivity shadow = shadowOf(activity);

        PerssionUtil.requestPermissions(activity, PerssionUtil.REQUEST_RECORD_AUDIO,
                Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        // Only the most recent request is kept, so this reflects the single call above.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        // CAMERA is granted and filtered out, so of the two names passed only RECORD_AUDIO is
        // requested.
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        assertEquals(PerssionUtil.REQUEST_RECORD_AUDIO, request.requestCode);
    }

    @Test
    public void requestPermissionsAsksNothingWhenAllGrantedOrEmpty() {
        app.grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity shadow = shadowOf(activity);

        PerssionUtil.requestPermissions(activity, PerssionUtil.REQUEST_READ_CONTACTS,
                Collections.singletonList(Manifest.permission.CAMERA));
        PerssionUtil.requestPermissions(activity, PerssionUtil.REQUEST_READ_CONTACTS,
                Collections.<String>emptyList());
        // Neither call may issue a request: the first because every permission is granted, the
        // second because the list is empty.
        assertNull(shadow.getLastRequestedPermission());
        // An empty input yields null rather than an empty collection.
        assertNull(PerssionUtil.findDeniedPermissions(activity, Collections.<String>emptyList()));
    }

    @Test
    public void requestNecessaryPermissionAsksForMissingOnes() {
        // Every entry of necessaryPer is denied, so all of them should appear in the request.
        app.denyPermissions(PerssionUtil.necessaryPer);
        ShadowActivity shadow = shadowOf(activity);

        // False signals that something was missing and a request was sent; the array must match
        // necessaryPer in the same order.
        assertFalse(PerssionUtil.requestNecessaryPermission(activity));
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(PerssionUtil.necessaryPer, request.requestedPermissions);
        assertEquals(PerssionUtil.REQUEST_MULTI_PERMISSION, request.requestCode);
    }

    @Test
    public void requestNecessaryPermissionIsTrueWhenAllGranted() {
        app.grantPermissions(PerssionUtil.necessaryPer);

        // True means nothing was missing, so no request is recorded.
        assertTrue(PerssionUtil.requestNecessaryPermission(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }
}
