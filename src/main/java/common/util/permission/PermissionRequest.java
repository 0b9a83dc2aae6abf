/*
 * Collects permissions and an action, then runs the action at once if all are granted. Otherwise
 * it asks for the missing ones through the activity's result registry and runs the action only if
 * every missing permission is then granted. The launcher is registered under a unique key per
 * request and unregisters itself when the answer comes.
 */
package common.util.permission;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs an action once the user has granted the permissions it needs, asking for those not granted
 * yet. Built fresh for each request: getInstance().withPermission(..).onGranted(..).request(activity).
 */
public class PermissionRequest {

    /** Writing to the shared storage (pictures); Android 10 and later need no permission for it. */
    public static final String WRITE_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /**
     * Shared by all requests, so each registration gets its own registry key.
     */
    private static final AtomicInteger requestCount = new AtomicInteger();

    /**
     * An empty list means nothing is missing, so request runs the action at once.
     */
    private final List<String> permissions = new ArrayList<String>();
    private Runnable onGranted;

    /** A new, empty request. */
    public static PermissionRequest getInstance() {
        return new PermissionRequest();
    }

    public PermissionRequest withPermission(String permission) {
        permissions.add(permission);
        return this;
    }

    /** What runs once every permission is granted (on the main thread). */
    public PermissionRequest onGranted(Runnable action) {
        onGranted = action;
        return this;
    }

    /**
     * Runs the action now when all permissions are granted, else asks the user through activity
     * and runs it if they grant them all. Nothing runs when they refuse.
     */
    public void request(Activity activity) {
        final List<String> missing = new ArrayList<String>();
        for (String p : permissions) {
            // Only the missing permissions are asked for and checked in the answer.
            if (!isGranted(activity, p)) missing.add(p);
        }
        if (missing.isEmpty()) {
            // A null action makes a granted request do nothing.
            if (onGranted != null) onGranted.run();
            return;
        }
        // Only a ComponentActivity has a result registry; with any other activity nothing is asked
        // and nothing runs.
        if (!(activity instanceof ComponentActivity)) return;
        // A one-element array lets the callback reach the launcher that is assigned after it.
        final ActivityResultLauncher<String[]>[] launcher = new ActivityResultLauncher[1];
        launcher[0] = ((ComponentActivity) activity).getActivityResultRegistry().register(
                "permissionRequest" + requestCount.incrementAndGet(),
                new ActivityResultContracts.RequestMultiplePermissions(),
                result -> {
                    // Unregisters first, so the registration is removed whatever the answer was.
                    launcher[0].unregister();
                    for (String p : missing) {
                        Boolean granted = result.get(p);
                        // A permission that is missing from the answer counts as refused and ends
                        // the request without the action.
                        if (granted == null || !granted) return;
                    }
                    if (onGranted != null) onGranted.run();
                });
        launcher[0].launch(missing.toArray(new String[0]));
    }

    private static boolean isGranted(Activity activity, String permission) {
        // On Android 10 and later, the storage write permission counts as granted without a check.
        if (WRITE_STORAGE.equals(permission) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) return true;
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
