/*
 * Checks and requests Android runtime permissions for activities. A permission check normally goes
 * through PermissionChecker. On Xiaomi devices at KitKat and above it instead queries app-ops by
 * reflection, using the op code looked up in the static table. Requests first cut a list down to
 * the permissions not yet granted and ask only for those. The activity's permission callback then
 * reports the outcome under the request code that was passed in, or under REQUEST_MULTI_PERMISSION
 * for the fixed necessaryPer set.
 */
package com.selmelia.weike.shanxi;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PerssionUtil {
    /**
     * Request codes that callers pass to the request methods so they can match the result in the
     * activity's permission callback.
     */
    public static final int REQUEST_RECORD_AUDIO = 1;
    public static final int REQUEST_READ_CONTACTS = 2;

    /**
     * Request code that requestNecessaryPermission always uses.
     */
    public static final int REQUEST_MULTI_PERMISSION = 999;

    // permission -> AppOpsManager op code, used with the hidden AppOpsManager.checkOp
    private static final Map<String, Integer> permissionMap;

    static {
        // Filled once at class load; permissions not listed here make checkForMIUI return false.
        permissionMap = new HashMap<>();
        permissionMap.put(Manifest.permission.CAMERA, 26);
        permissionMap.put(Manifest.permission.RECORD_AUDIO, 27);
        permissionMap.put(Manifest.permission.READ_CONTACTS, 4);
        permissionMap.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, 60);
    }

    /**
     * 检查权限
     */
    public static boolean checkPermission(Context context, @NonNull String permission) {
        boolean result;
        // The Xiaomi path needs KitKat because AppOpsManager and its service only exist from that
        // level.
        if (isMiui() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            result = checkForMIUI(context, permission);
        } else {
            int flag = PermissionChecker.checkSelfPermission(context, permission);
            result = flag == PermissionChecker.PERMISSION_GRANTED;
        }
        return result;
    }

    /**
     * 是否是小米手机
     */
    public static boolean isMiui() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    /**
     * For MIUI, 小米手机专用方法
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static boolean checkForMIUI(Context context, @NonNull String permission) {
        boolean result = false;
        // A permission missing from the table gets no app-ops query and is reported as not
        // granted.
        Integer op = permissionMap.get(permission);
        if (op != null) {
            AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            try {
                Class<? extends AppOpsManager> managerClass = manager.getClass();
                // checkOp is looked up by reflection with an int op, int uid and package name; any
                // lookup or invoke failure falls to the catch and leaves the result false.
                Method method = managerClass.getDeclaredMethod("checkOp", int.class, int.class, String.class);
                int isAllow = (int) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
                // Any returned mode other than MODE_IGNORED, such as MODE_ALLOWED, counts as
                // granted.
                result = (isAllow != AppOpsManager.MODE_IGNORED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 是否是android 6.0 以上
     */
    public static final boolean isOverMarshmallow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static final boolean isPermissionValid(Activity activity, String permissionName) {
        // Starts true, so below Marshmallow the permission is reported as granted without any
        // check.
        boolean permInvalid = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int permCheck = ContextCompat.checkSelfPermission(activity, permissionName);

                if (permCheck == PackageManager.PERMISSION_GRANTED) {
                    permInvalid = true;
                } else {
                    permInvalid = false;
                }
            }
        } catch (Exception e) {
            // A failed check is reported as not granted.
            permInvalid = false;
            e.printStackTrace();
        }
        return permInvalid;
    }

    /**
     * 请求权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public static final void requestPermissions(Activity activity, int requestCode, List<String> mListPermissions) {
        // Does nothing for a null or empty list, below Marshmallow, or when every permission is
        // already granted.
        if (mListPermissions != null && mListPermissions.size() != 0) {
            if (isOverMarshmallow()) {
                List<String> deniedPermissionList = findDeniedPermissions(activity, mListPermissions);
                if (deniedPermissionList != null && deniedPermissionList.size() > 0) {
                    activity.requestPermissions(deniedPermissionList.toArray(new String[deniedPermissionList.size()]),
                            requestCode);
                }
            }
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public static final List<String> findDeniedPermissions(Activity activity, List<String> permissions) {
        // Returns null for null or empty input, otherwise a list of the denied permissions that
        // may be empty.
        List<String> denyPermissions = null;
        if (permissions == null || permissions.size() == 0)
            return denyPermissions;
        denyPermissions = new ArrayList<>();
        for (String value : permissions) {
            try {
                // A permission whose check throws is logged and left out of the denied list.
                if (activity.checkSelfPermission(value) != PackageManager.PERMISSION_GRANTED) {
                    denyPermissions.add(value);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return denyPermissions;
    }

    /**
     * The fixed set that requestNecessaryPermission checks and requests together.
     */
    public static final String[] necessaryPer = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
    };

    /**
     * Returns true only when all permissions in necessaryPer are already granted. Otherwise it
     * starts a request for the missing ones and returns false, so the caller must wait for the
     * callback carrying REQUEST_MULTI_PERMISSION.
     */
    public static boolean requestNecessaryPermission(Activity context) {
        int check;
        List<String> permissions = new ArrayList<>();
        for (String per : necessaryPer) {
            check = PermissionChecker.checkSelfPermission(context, per);
            if (check != PermissionChecker.PERMISSION_GRANTED) {
                permissions.add(per);
            }//end if
        }//end for

        boolean result;
        if (permissions.size() > 0) {
            // Marshmallow and later call the Activity method directly. Older levels go through
            // ActivityCompat, which can answer the request without showing a dialog.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.requestPermissions(permissions.toArray(new String[permissions.size()]), REQUEST_MULTI_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(context, permissions.toArray(new String[permissions.size()]), REQUEST_MULTI_PERMISSION);
            }
            result = false;
        } else {
            result = true;
        }

        return result;
    }


}
