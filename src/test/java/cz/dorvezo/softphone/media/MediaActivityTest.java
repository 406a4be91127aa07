/*
 * Exercises MediaActivity's gallery, documents and crop modes under Robolectric with native
 * graphics, so the JPEGs the tests write and decode are real images. Each test starts the activity
 * from one of its intent factories. It then answers the permission request or the system chooser
 * the activity launched, and reads the GalleryItem paths from the result intent. Crop screens are
 * waited for by polling, with the main looper idled between sleeps, until the OK button is
 * enabled. Cancel and failure paths are checked through RESULT_CANCELED and the latest toast.
 */
package cz.dorvezo.softphone.media;

import static android.app.Activity.*;
import static android.content.pm.PackageManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.*;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.gui.softphone.R;
import cz.dorvezo.softphone.message.data.GalleryItem;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;

import java.io.*;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MediaActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * gallery() expects the permission request to hold exactly these two, in this order.
     */
    private final String[] perms = {"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"};

    private MediaActivity start(Intent intent) {
        MediaActivity a = Robolectric.buildActivity(MediaActivity.class, intent).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Polls up to 2000 times with 10 ms sleeps, about 20 s, and idles the main looper on each
        // pass so results posted from other threads get delivered. The final assert fails the test
        // on timeout.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A file Uri; the file holds text unless it is null. */
    private Uri uri(String name, String text) throws Exception {
        File f = new File(app.getFilesDir(), name);
        // With null text no file is written, so the Uri can point at a missing file or at one that
        // jpeg() fills later.
        if (text != null) Files.write(f.toPath(), text.getBytes());
        return Uri.fromFile(f);
    }

    /** A document provider's Uri, with its display name and bytes. */
    private Uri document(String displayName, String text) {
        // Uri.encode escapes "/" and "..", so a display name such as "2024/report.csv" stays a
        // single path segment of the content Uri.
        Uri u = Uri.parse("content://documents/" + Uri.encode(displayName));
        shadowOf(app.getContentResolver()).registerInputStream(u, new ByteArrayInputStream(text.getBytes()));
        // The cursor answers every getString with the display name, whatever column the activity
        // asks for, and moveToFirst always succeeds.
        shadowOf(app.getContentResolver()).setCursor(u, new BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            @Override public String getString(int column) { return displayName; }
            @Override public void close() { }
        });
        return u;
    }

    private static Intent twoPicked(Uri first, Uri second) {
        // A ClipData holding two Uris, the shape a picker returns when several items are chosen;
        // the empty string is only its label.
        ClipData clip = ClipData.newRawUri("", first);
        clip.addItem(new ClipData.Item(second));
        Intent data = new Intent();
        data.setClipData(clip);
        return data;
    }

    private Uri jpeg(int w, int h) throws Exception {
        Uri u = uri("src" + w + "x" + h + ".jpg", null);
        // The bitmap is freshly created and compressed at quality 90, which gives a decodable JPEG
        // of exactly w by h pixels.
        try (OutputStream out = new FileOutputStream(u.getPath())) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return u;
    }

    /** Answers the system picker; returns its title, sorted types and "allow several". */
    private String pick(MediaActivity a, int result, Intent data) {
        ShadowActivity s = shadowOf(a);
        // The activity launched a chooser for result; the chooser carries the actual picker intent
        // in EXTRA_INTENT and its title in EXTRA_TITLE.
        Intent chooser = s.getNextStartedActivityForResult().intent;
        s.receiveResult(chooser, result, data);
        idle();
        Intent picker = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String[] types = picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES);
        // Sorted so that the returned string does not depend on the order in which the activity
        // lists the types.
        Arrays.sort(types);
        return chooser.getStringExtra(Intent.EXTRA_TITLE) + Arrays.toString(types) + picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
    }

    private static String[] items(MediaActivity a) {
        // Asserts RESULT_OK before reading any items, so a cancelled activity fails here and not
        // with a null array.
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        Parcelable[] p = shadowOf(a).getResultIntent().getParcelableArrayExtra(MediaActivity.RESULT_EXTRA_GALLERY_ITEMS);
        return Arrays.stream(p).map(i -> ((GalleryItem) i).getPath()).toArray(String[]::new);
    }

    private static String text(String path) throws Exception {
        return new String(Files.readAllBytes(new File(path).toPath()));
    }

    private static String size(String path) throws Exception {
        byte[] b = Files.readAllBytes(new File(path).toPath());
        // Decodes the whole file and reports its size as "WxH", the form the crop tests compare
        // against.
        Bitmap bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static void canceled(MediaActivity a) {
        assertTrue(a.isFinishing());
        assertEquals(RESULT_CANCELED, shadowOf(a).getResultCode());
    }

    private static void click(MediaActivity a, int id) {
        a.findViewById(id).performClick();
        idle();
    }

    /** Drags a finger through the window, between two points given in the crop view's coordinates. */
    private static void drag(MediaActivity a, float fromX, float fromY, float toX, float toY) {
        int[] at = new int[2];
        // Points are given relative to the crop view; adding its offset in the window turns them
        // into the decor view's coordinates, so the events are routed as a real touch would be.
        a.findViewById(R.id.cropView).getLocationInWindow(at);
        View window = a.getWindow().getDecorView();
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, at[0] + fromX, at[1] + fromY, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, at[0] + toX, at[1] + toY, 0));
    }

    private static void loaded(MediaActivity a) throws Exception {
        // Waits until the OK button exists and is enabled, which these tests take as the image
        // having loaded.
        waitFor(() -> a.findViewById(R.id.crop_image_ok) != null && a.findViewById(R.id.crop_image_ok).isEnabled());
    }

    private MediaActivity gallery(int permission) {
        MediaActivity a = start(MediaActivity.getGalleryIntent(app, "Pick", false, true, false));
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        // The gallery intent must ask for exactly the two media permissions before any picker is
        // shown.
        assertArrayEquals(perms, r.requestedPermissions);
        // Only a grant is mirrored into the shadow application; a denial leaves the permissions
        // ungranted.
        if (permission == PERMISSION_GRANTED) shadowOf(app).grantPermissions(perms);
        a.onRequestPermissionsResult(r.requestCode, perms, new int[]{permission, permission});
        idle();
        return a;
    }

    @Test
    public void galleryReturnsTwoPickedItems() throws Exception {
        MediaActivity a = gallery(PERMISSION_GRANTED);
        // Two file Uris come back as two items in pick order, so their texts join as "onetwo".
        assertEquals("Pick[image/*, video/*]true", pick(a, RESULT_OK, twoPicked(uri("a.txt", "one"), uri("b.txt", "two"))));
        String[] items = items(a);
        assertEquals(2, items.length);
        assertEquals("onetwo", text(items[0]) + text(items[1]));
        // Display names holding "/" keep their last part, in their own picked_ folder of the cache
        a = start(MediaActivity.getDocumentsIntent(app, "Docs"));
        // "2024/report.csv" must come back as "report.csv" and "../../notes.txt" as "notes.txt".
        pick(a, RESULT_OK, twoPicked(document("2024/report.csv", "csv"), document("../../notes.txt", "notes")));
        items = items(a);
        assertEquals(2, items.length);
        String[] names = {"report.csv", "notes.txt"};
        for (int i = 0; i < 2; i++) {
            File copy = new File(items[i]);
            assertEquals(names[i], copy.getName());
            assertTrue(copy.getParentFile().getName().startsWith("picked_"));
            // The grandparent check shows that the ".." parts do not move the copy out of the
            // cache directory.
            assertEquals(app.getCacheDir(), copy.getParentFile().getParentFile());
        }
        assertEquals("csvnotes", text(items[0]) + text(items[1]));
    }

    @Test
    public void documentsReturnPickedFile() throws Exception {
        MediaActivity a = start(MediaActivity.getDocumentsIntent(app, "Docs"));
        // The documents picker offers application, audio and text types and allows several items;
        // a result with a single data Uri still gives one item.
        assertEquals("Docs[application/*, audio/*, text/*]true", pick(a, RESULT_OK, new Intent().setData(uri("d.pdf", "doc"))));
        String[] items = items(a);
        assertEquals(1, items.length);
        assertEquals("doc", text(items[0]));
    }

    @Test
    public void cropSavesTurnedImage() throws Exception {
        Uri out = uri("out.jpg", null);
        MediaActivity a = start(MediaActivity.getCropIntent(app, jpeg(1000, 500), out));
        loaded(a);
        // Left, reset, right: the result has the 1:2 shape of a single right turn of the 1000x500
        // image, so reset leaves no turn behind.
        click(a, R.id.crop_rotate_left);
        click(a, R.id.crop_reset);
        click(a, R.id.crop_rotate_right);
        click(a, R.id.crop_image_ok);
        assertArrayEquals(new String[]{out.getPath()}, items(a));
        int h = AndroidUtil.getScreenHeight();
        // The saved image's long side equals the screen height h; if h were 800, the turned
        // 500x1000 image would be saved as 400x800.
        assertEquals(h / 2 + "x" + h, size(out.getPath()));
        // A tall image's bottom edge lies above the buttons: dragged to the middle, it halves the crop
        a = start(MediaActivity.getCropIntent(app, jpeg(300, 600), out));
        loaded(a);
        View v = a.findViewById(R.id.cropView);
        // The drag starts one pixel above the crop view's bottom edge and ends near its middle,
        // moving the bottom edge up.
        drag(a, v.getWidth() / 2f, v.getHeight() - 1, v.getWidth() / 2f, v.getHeight() / 2f - 1);
        click(a, R.id.crop_image_ok);
        // A 300x600 image scaled to h high is h/2 wide; halving its height gives h/2 by h/2.
        assertEquals(h / 2 + "x" + h / 2, size(out.getPath()));
    }

    @Test
    public void singleImageCropsPickedImageToDraggedFrame() throws Exception {
        // Permissions are granted before start, so no permission request comes first and the
        // chooser is the first activity started.
        shadowOf(app).grantPermissions(perms);
        MediaActivity a = start(MediaActivity.getGalleryIntent(app, "One", true, false, true));
        assertEquals("One[image/*]false", pick(a, RESULT_OK, new Intent().setData(jpeg(1000, 500))));
        loaded(a);
        View v = a.findViewById(R.id.cropView);
        // Moves the left edge from the view's left side to its centre, halving the crop's width.
        drag(a, 0, v.getHeight() / 2f, v.getWidth() / 2f, v.getHeight() / 2f);
        click(a, R.id.crop_image_ok);
        int half = AndroidUtil.getScreenHeight() / 2;
        // 1000x500 scaled to a long side of h is h by h/2, so halving the width leaves h/2 square.
        assertEquals(half + "x" + half, size(items(a)[0]));
    }

    @Test
    public void cancelPaths() throws Exception {
        // Each case must end finished with RESULT_CANCELED: denied permission, cancelled picker,
        // the crop cancel button, and back.
        canceled(gallery(PERMISSION_DENIED));
        MediaActivity a = start(MediaActivity.getDocumentsIntent(app, "Docs"));
        pick(a, RESULT_CANCELED, null);
        canceled(a);
        // One crop intent is built and started twice, once for the cancel button and once for
        // back.
        Intent crop = MediaActivity.getCropIntent(app, jpeg(10, 10), uri("x.jpg", null));
        a = start(crop);
        click(a, R.id.crop_image_cancel);
        canceled(a);
        a = start(crop);
        a.onBackPressed();
        idle();
        canceled(a);
    }

    @Test
    public void unreadableImageCancels() throws Exception {
        MediaActivity a = start(MediaActivity.getCropIntent(app, uri("bad.jpg", "no image"), uri("x.jpg", null)));
        // The load of a text file posing as a JPEG fails off the looper, so finishing is polled
        // for, not asserted at once.
        waitFor(a::isFinishing);
        canceled(a);
        assertEquals(app.getString(R.string.cannot_load_image), ShadowToast.getTextOfLatestToast());
        a = start(MediaActivity.getDocumentsIntent(app, "Docs"));
        // A picked Uri whose file was never written also ends as cancelled.
        pick(a, RESULT_OK, new Intent().setData(uri("missing", null)));
        canceled(a);
    }
}
