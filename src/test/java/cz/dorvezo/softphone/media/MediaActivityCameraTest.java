/*
 * Drives MediaActivity's camera mode under Robolectric. Each test registers the cameras it needs
 * with the shadow CameraManager and grants or denies the camera and media permissions. It then
 * starts the activity with a camera intent aimed at a cache file and works the on-screen buttons.
 * Every click is followed by idling the main looper, so posted work has run before the asserts
 * look at views or results. The tests cover the result code and returned GalleryItem, the capture,
 * result and retake cycle, the flash and lens icons, how many accelerometer listeners stay
 * registered, and the toast shown when no camera exists.
 */
package cz.dorvezo.softphone.media;

import static android.Manifest.permission.*;
import static android.hardware.camera2.CameraCharacteristics.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;

import cz.dorvezo.gui.R;
import cz.dorvezo.softphone.media.camera.CameraResultFragment;
import cz.dorvezo.softphone.message.data.GalleryItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityCameraTest {
    /**
     * start() grants or denies this set, and permissionDeniedCancels expects all of it in the
     * activity's permission request.
     */
    private static final String[] PERMS = {CAMERA, READ_MEDIA_IMAGES, READ_MEDIA_VIDEO};
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The caller's output file, passed in the camera intent; after "Use photo" the result item
     * must name this path and hold the captured bytes.
     */
    private final File target = new File(app.getCacheDir(), "out.jpg");
    private ActivityController<MediaActivity> ctl;
    private MediaActivity act;

    /**
     * Builds characteristics carrying only the lens facing and the flash flag, and adds them under
     * the id. Call it before start(): noCameraToastsAndFinishes shows that the missing camera is
     * already noticed by the time setup returns.
     */
    private void camera(String id, int facing, boolean flash) {
        CameraCharacteristics c = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(c).set(LENS_FACING, facing);
        shadowOf(c).set(FLASH_INFO_AVAILABLE, flash);
        shadowOf(app.getSystemService(CameraManager.class)).addCamera(id, c);
    }

    /**
     * Permissions are set before the activity is built, so its setup already sees them. Then
     * setup() runs the activity through to resumed.
     */
    private void start(boolean grant) {
        if (grant) shadowOf(app).grantPermissions(PERMS);
        else shadowOf(app).denyPermissions(PERMS);
        ctl = Robolectric.buildActivity(MediaActivity.class,
                MediaActivity.getCameraIntent(app, Uri.fromFile(target), false, false)).setup();
        act = ctl.get();
        idle();
    }

    /**
     * Runs every task already posted to the paused main looper, such as fragment transactions and
     * callbacks sent to the main thread; without it the asserts would see the state from before
     * the click.
     */
    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View view(int id) {
        return act.findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Checks for null first, so a view that is not in the current layout (for example accept,
     * after retake) counts as not shown instead of throwing.
     */
    private boolean shown(int id) {
        return view(id) != null && view(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Returns the resource id the drawable was created from, so the asserts can compare it
     * directly with R.drawable ids.
     */
    private int icon(View v) {
        // Robolectric's ViewAnimator shadow keeps its own index, so ImageSwitcher always fills getNextView()
        ImageView i = (ImageView) (v instanceof ImageSwitcher ? ((ImageSwitcher) v).getNextView() : v);
        return shadowOf(i.getDrawable()).getCreatedFromResId();
    }

    private void assertIcons(int flash, int lens) {
        assertEquals(flash, icon(view(R.id.btn_flash)));
        assertEquals(lens, icon(view(R.id.camera_switch)));
    }

    /**
     * Checks both that finish() was called and which result code was set.
     */
    private void assertResult(int code) {
        assertTrue(act.isFinishing());
        assertEquals(code, shadowOf(act).getResultCode());
    }

    @Test
    public void captureAndUsePhotoReturnsCallersFile() throws Exception {
        camera("0", LENS_FACING_BACK, true);
        start(true);
        assertTrue(shown(R.id.btn_capture) && shown(R.id.btn_close));
        click(R.id.btn_capture);
        // The result fragment is looked up by its class-name tag, and its ARG_PATH argument names
        // the file the capture wrote.
        String captured = act.getSupportFragmentManager().findFragmentByTag(CameraResultFragment.class.getName())
                .requireArguments().getString(CameraResultFragment.ARG_PATH);
        // The captured bytes are read before accept, so that afterwards the target file can be
        // compared with them byte for byte.
        byte[] jpeg = Files.readAllBytes(new File(captured).toPath());
        assertEquals("Use photo", ((TextView) view(R.id.accept)).getText().toString());
        click(R.id.accept);
        assertResult(Activity.RESULT_OK);
        Object[] items = shadowOf(act).getResultIntent().getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS);
        assertEquals(1, items.length);
        assertEquals(target.getPath(), ((GalleryItem) items[0]).getPath());
        assertArrayEquals(jpeg, Files.readAllBytes(target.toPath()));
    }

    @Test
    public void permissionDeniedCancels() {
        camera("0", LENS_FACING_BACK, true);
        start(false);
        ShadowActivity.PermissionsRequest req = shadowOf(act).getLastRequestedPermission();
        // containsAll lets the request hold more permissions than PERMS, as long as none of PERMS
        // is missing.
        assertTrue(Arrays.asList(req.requestedPermissions).containsAll(Arrays.asList(PERMS)));
        // Holds one PERMISSION_DENIED for each requested permission, so the result array matches
        // the request's length.
        int[] denied = new int[req.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        act.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, denied);
        idle();
        assertResult(Activity.RESULT_CANCELED);
    }

    @Test
    public void retakeReturnsToCameraAndDiscardCancels() {
        camera("0", LENS_FACING_BACK, true);
        // The accelerometer is added before start(), so the activity can find it and register a
        // listener during setup.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        ShadowSensorManager sensors = shadowOf(app.getSystemService(SensorManager.class));
        sensors.addSensor(accelerometer);
        start(true);
        click(R.id.btn_capture);
        click(R.id.retake);
        // After retake the result screen is gone, so its accept button no longer exists and view()
        // returns null.
        assertNull(view(R.id.accept));
        assertTrue(shown(R.id.btn_capture));
        // Exactly one listener after capture and retake; a second registration would make this 2.
        assertEquals(1, sensors.getListeners().size());
        assertFalse(act.isFinishing());
        click(R.id.btn_capture);
        // Turning the phone on the result screen, and after the activity is gone, reaches no old catcher
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{9.8f, 0, 0}).build());
        click(R.id.discard);
        assertResult(Activity.RESULT_CANCELED);
        // Destroying the activity after it finishes must leave no listener, so the later event
        // reaches nobody and the count is 0.
        ctl.destroy();
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0, 9.8f, 0}).build());
        assertEquals(0, sensors.getListeners().size());
    }

    @Test
    public void flashCyclesAndLensSwitches() {
        camera("0", LENS_FACING_BACK, true);
        camera("1", LENS_FACING_FRONT, false);
        start(true);
        assertTrue(shown(R.id.btn_flash) && shown(R.id.camera_switch));
        assertIcons(R.drawable.ic_flash_off, R.drawable.ic_camera_rear_48dp);
        // The flash cycles off, auto, on, off, so three clicks bring it back to the off icon it
        // started with.
        int[] cycle = {R.drawable.ic_flash_auto, R.drawable.ic_flash_on, R.drawable.ic_flash_off};
        for (int expected : cycle) {
            click(R.id.btn_flash);
            assertEquals(expected, icon(view(R.id.btn_flash)));
        }
        click(R.id.camera_switch);
        assertEquals(R.drawable.ic_camera_front_48dp, icon(view(R.id.camera_switch)));
        // The front camera was registered without a flash, so the flash button is hidden while it
        // is active.
        assertFalse(shown(R.id.btn_flash));
        click(R.id.camera_switch);
        assertTrue(shown(R.id.btn_flash));
        // Back on the rear camera the flash button returns with the off icon, the state the cycle
        // ended in.
        assertIcons(R.drawable.ic_flash_off, R.drawable.ic_camera_rear_48dp);
    }

    @Test
    public void backCameraOnlyStartsWithoutSwitch() {
        camera("0", LENS_FACING_BACK, false);
        start(true);
        assertTrue(shown(R.id.btn_capture));
        // With a single back camera that has no flash, neither the lens switch nor the flash
        // button is shown.
        assertFalse(shown(R.id.camera_switch) || shown(R.id.btn_flash));
        click(R.id.btn_close);
        assertTrue(act.isFinishing());
    }

    @Test
    public void noCameraToastsAndFinishes() {
        // No camera is registered, so the activity shows the missing-camera toast and finishes.
        start(true);
        assertEquals(app.getString(R.string.login_scan_camera_missing), ShadowToast.getTextOfLatestToast());
        assertTrue(act.isFinishing());
    }
}
