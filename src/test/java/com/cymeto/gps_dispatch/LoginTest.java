/*
 * Each test starts from a fresh Host and drives the app as a user would, through Host's helpers:
 * it launches screens, clicks views, runs the main looper until a condition holds, and reads
 * toasts, fields and App's user state. The tests cover how the launcher routes before and after a
 * password login, the face login's platform check and camera permission retry, two screens asking
 * for the server list at once, which home fragment each account type lands on, the offline hint,
 * login errors and session renewal.
 */
package com.cymeto.gps_dispatch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cymeto.gps_dispatch.activity.FaceLoginActivity;
import com.cymeto.gps_dispatch.activity.LoginModeActivity;
import com.cymeto.gps_dispatch.activity.MainActivity;
import com.cymeto.gps_dispatch.activity.StudyOnlineActivity;
import com.cymeto.gps_dispatch.activity.UserPwdLoginActivity;
import com.cymeto.gps_dispatch.activity.fragment.AdminMainFragment;
import com.cymeto.gps_dispatch.activity.fragment.VehMainFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start and log in: from the launcher to the main screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        // A new Host stops the previous backend and GPS service and restarts from the data file,
        // so no test sees another's logins or records.
        host = new Host();
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void launcherOffersBothLoginsUntilAPasswordLoginThenOpensItDirectly() throws Exception {
        DeviceCamera.install();
        Activity chooser = host.launch();
        assertTrue(chooser instanceof LoginModeActivity);
        chooser.findViewById(R.id.btn_face_login).performClick();
        // With no earlier password login, the launcher shows the chooser.
        assertTrue(host.next(chooser) instanceof FaceLoginActivity);

        // A successful password login changes the launcher's route: from then on it forwards to
        // the password screen with the user name filled in.
        host.login("admin", "123456");
        Activity launcher = host.launch();
        Activity login = host.next(launcher);
        assertTrue(login instanceof UserPwdLoginActivity);
        assertEquals("admin", ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        // the face login from there asks for the platform before it sends a photo
        login.findViewById(R.id.tv_login_mode).performClick();
        chooser = host.next(login);
        chooser.findViewById(R.id.btn_face_login).performClick();
        Activity face = host.next(chooser);
        // A photo is taken, but no platform has been chosen on this face screen, so login must
        // stop at the platform prompt and start nothing.
        face.findViewById(R.id.btn_takePhoto).performClick();
        face.findViewById(R.id.btn_login).performClick();
        assertTrue(host.waitUntil(() -> Host.toasts().contains("请选择平台!")));
        assertNull(shadowOf(face).getNextStartedActivity());
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void theFaceAndThePasswordLoginEachGetTheirOwnServerListWhenTheyAskAtOnce() throws Exception {
        Activity face = faceLoginScreen();
        // the password screen asks for the list as it opens; the face login's platform button asks before that answer
        Activity login = Robolectric.buildActivity(UserPwdLoginActivity.class).create().get();
        face.findViewById(R.id.btn_platform).performClick();
        assertTrue(host.waitUntil(() -> ReflectionHelpers.getField(login, "serverMap") != null));
    }

    @Test
    public void managerLandsOnTheManagerHome() throws Exception {
        Activity main = host.login("admin", "123456");
        assertTrue(main instanceof MainActivity);
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_container)
                instanceof AdminMainFragment);
    }

    @Test
    public void vehicleAccountLandsOnTheVehicleHome() throws Exception {
        Activity main = host.login("W001", "123456");
        assertTrue(((FragmentActivity) main).getSupportFragmentManager().findFragmentById(R.id.main_container)
                instanceof VehMainFragment);
        // The user state held by App must also mark the account as a vehicle.
        assertTrue(App.get().getUser_2().isVeh());
    }

    @Test
    public void withoutInternetTheLoginAndTheMainScreenShowTheNetworkHint() throws Exception {
        // Only the connectivity check fails. The login API still answers, so the test can go on to
        // the main screen.
        host.backend().page("generate_204", h -> h.send(503, "text/plain", new byte[0])); // the internet check fails
        Activity chooser = host.launch();
        chooser.findViewById(R.id.btn_user_login).performClick();
        // nextPausing pauses the chooser before the login screen resumes, as a device does.
        Activity login = host.nextPausing(chooser);
        assertTrue(host.waitUntil(() -> login.findViewById(R.id.tv_nethint).getVisibility() == View.VISIBLE));
        host.platform(login);
        Host.submit(login, "admin", "123456");
        Activity main = host.nextPausing(login);
        assertTrue(host.waitUntil(() -> main.findViewById(R.id.tv_nethint).getVisibility() == View.VISIBLE));
    }

    @Test
    public void anEmptyFieldOrARefusedPasswordShowsTheErrorAndStays() throws Exception {
        Activity login = host.loginScreen();
        TextView error = login.findViewById(R.id.tv_error);
        // With an empty password, the error shows at once, before any request is made.
        Host.submit(login, "admin", "");
        assertEquals(View.VISIBLE, error.getVisibility());

        Host.submit(login, "admin", "wrong");
        // A refused password shows the backend's error text only after the request returns. The
        // test then checks that no screen opened and the login flag stayed false.
        assertTrue(host.waitUntil(() -> error.getText().toString().contains("密码错误")));
        assertNull(shadowOf(login).getNextStartedActivity());
        assertTrue(!App.get().isHasLoginSucceed());
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void faceLoginSignsInByPhotoAndOpensTheStudyScreen() throws Exception {
        Activity face = faceLoginScreen();
        host.platform(face);
        // Closes the server popup left open by platform() so the later clicks reach the face
        // screen.
        shadowOf(App.get()).getLatestPopupWindow().dismiss();
        face.findViewById(R.id.btn_takePhoto).performClick();
        face.findViewById(R.id.btn_login).performClick();
        Activity study = host.next(face);
        assertTrue(study instanceof StudyOnlineActivity);
        // The chosen platform's name travels as the "ip" extra, and the user id comes from the
        // backend's data for the photo login.
        assertEquals("中国移动", study.getIntent().getStringExtra("ip"));
        assertEquals(10011, App.get().getUser_2().getUser_id());
    }

    @Test
    @Config(shadows = DeviceCamera.class)
    public void faceLoginOpensTheCameraOnceARefusedPermissionIsAllowedOnTheNextAsk() throws Exception {
        // Camera access is denied before the screen opens, so its first permission request meets a
        // refusal.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        Activity face = faceLoginScreen();
        String[] asked = shadowOf(face).getLastRequestedPermission().requestedPermissions;
        // the user refuses the camera, leaves the screen, comes back and allows both when asked again
        face.onRequestPermissionsResult(FaceLoginActivity.REQUEST_PERMISSION, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Leaving and returning runs the full pause, stop, restart and resume cycle, so the second
        // ask follows a restart.
        host.controller(face).pause().stop().restart().resume();
        // The system grant is set before the second result so that the permission checks agree
        // with what the dialog reports.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        face.onRequestPermissionsResult(FaceLoginActivity.REQUEST_PERMISSION, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        host.idle();
        // A child in camera_preview means the preview was attached after the second grant.
        assertTrue(((ViewGroup) face.findViewById(R.id.camera_preview)).getChildCount() > 0);
    }

    @Test
    public void anExpiredSessionIsRenewedOnResume() throws Exception {
        host.login("bus", "123456");
        String session = App.get().getUser_2().getSession_id();
        Context app = App.get();
        // A stored login time of 0 makes the login look expired to checkLoginTime.
        app.getSharedPreferences(app.getString(R.string.USER_INFO), Context.MODE_PRIVATE).edit()
                .putLong(app.getString(R.string.LOGIN_TIME), 0).apply();
        App.get().checkLoginTime();
        // Renewal runs in the background, so the test waits for a new session id, then checks that
        // LOGIN_TIME was written again.
        assertTrue(host.waitUntil(() -> !session.equals(App.get().getUser_2().getSession_id())));
        assertNotEquals(0, app.getSharedPreferences(app.getString(R.string.USER_INFO), Context.MODE_PRIVATE)
                .getLong(app.getString(R.string.LOGIN_TIME), 0));
    }

    /** The face login screen, opened from the launcher on a phone with both cameras. */
    private Activity faceLoginScreen() throws Exception {
        DeviceCamera.install();
        Activity chooser = host.launch();
        chooser.findViewById(R.id.btn_face_login).performClick();
        return host.next(chooser);
    }
}
