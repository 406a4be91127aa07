/*
 * Robolectric tests, with native graphics, for ImageLoader built on a Glide request manager for
 * the application. The fixtures write real PNG files: contacts are registered with the engine
 * through photo and largePhoto paths, and quickdial.json in the files directory maps quick-dial
 * keys to a fileId and fileExt. Each load gets a listener that appends to a list, and single()
 * waits for exactly one delivery while idling the main looper and sleeping, because decoding does
 * not finish on the test thread. Widths of the delivered bitmaps show which source and target size
 * were used, and null shows that no image was found.
 */
package cz.dorvezo.imageloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;

import com.bumptech.glide.Glide;

import cz.dorvezo.ali.Json;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ImageLoader mLoader = new ImageLoader(Glide.with(mContext));

    /**
     * Writes a blank square PNG of size pixels, creating missing parent directories, and returns
     * its path for use in JSON values.
     */
    private static String png(File file, int size) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    /** A contact of the engine whose photo is size px and large photo twice that. */
    private ContactId contact(String source, int size) throws IOException {
        // The nanoTime id gives each call its own engine entry and its own directory, so contacts
        // never share files.
        final ContactId id = new ContactId(source, String.valueOf(System.nanoTime()));
        final File dir = new File(mContext.getFilesDir(), id.id);
        Instance.Contacts.add(id, new Json.Dict().put("photo", png(new File(dir, "p.png"), size))
                .put("largePhoto", png(new File(dir, "l.png"), 2 * size)));
        return id;
    }

    private void quickDial(String json) throws IOException {
        Files.write(new File(mContext.getFilesDir(), "quickdial.json").toPath(), json.getBytes());
    }

    /**
     * Polls up to 500 rounds, each about 10 ms of sleep plus a looper idle, so roughly 5 s, then
     * idles once more so that a second, unwanted delivery would make the size 2 and fail.
     */
    private static <T> T single(List<T> got) throws InterruptedException {
        for (int i = 0; i < 500 && got.isEmpty(); i++) {
            idle();
        }
        idle();
        assertEquals(1, got.size());
        return got.get(0);
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Idling only runs main-looper tasks; the sleep gives the loader's background threads time
        // to finish.
        Thread.sleep(10);
    }

    private static Bitmap avatar(Consumer<ImageLoader.AvatarLoadListener> call) throws InterruptedException {
        // A thread-safe list, since the listener may be called from a thread other than the one
        // reading the list.
        final List<Bitmap> got = new CopyOnWriteArrayList<>();
        call.accept(got::add);
        return single(got);
    }

    @Test
    public void contactAvatar() throws Exception {
        final ContactId id = contact("local", 60);
        // A 60 px contact loaded large gives 120, the width of largePhoto; a small load with size
        // 30 is scaled to 30.
        assertEquals(120, avatar(l -> mLoader.loadContactAvatar(id, true, l)).getWidth());
        assertEquals(30, avatar(l -> mLoader.loadContactAvatar(id, false, 30, l)).getWidth());
    }

    @Test
    public void quickDialAvatar() throws Exception {
        // Writes the quick-dial image at the path the context derives from fileId "qd" and
        // extension "png".
        png(SoftphoneGuiContext.instance().pathFromId("qd", "png"), 100);
        quickDial("{\"q\":{\"fileId\":\"qd\",\"fileExt\":\"png\"}}");
        // The 100 px file loaded small with no explicit size comes back at 48.
        assertEquals(48, avatar(l -> mLoader.loadQuickDialAvatar("q", false, l)).getWidth());
        // The party has both quick-dial key "q" and a contact; a large load without a size returns
        // the display width, and passing null returns 100, the quick-dial file's width, rather
        // than the contact's 120.
        final StreamParty party = new StreamParty("q", contact("local", 60));
        assertEquals(mContext.getResources().getDisplayMetrics().widthPixels,
                avatar(l -> mLoader.loadStreamPartyAvatar(party, true, l)).getWidth());
        assertEquals(100, avatar(l -> mLoader.loadStreamPartyAvatar(party, true, null, l)).getWidth());
    }

    @Test
    public void nullWhenNoImage() throws Exception {
        // Key "e" has an empty fileId and key "m" names a file that is never written.
        quickDial("{\"e\":{\"fileId\":\"\",\"fileExt\":\"png\"},\"m\":{\"fileId\":\"gone\",\"fileExt\":\"png\"}}");
        // Photo files exist on disk for this contact, yet its "sip" source is still expected to
        // yield null.
        final ContactId invalid = contact("sip", 10);
        // Each case must deliver exactly one null: unknown key, notification for a party without a
        // contact, empty fileId, empty party, missing file, sip contact, and a local id never
        // added.
        for (Consumer<ImageLoader.AvatarLoadListener> call : Arrays.<Consumer<ImageLoader.AvatarLoadListener>>asList(
                l -> mLoader.loadQuickDialAvatar("unknown", false, l),
                l -> mLoader.loadNotificationAvatar(new StreamParty("unknown", null), false, l),
                l -> mLoader.loadQuickDialAvatar("e", false, l),
                l -> mLoader.loadStreamPartyAvatar(new StreamParty(null, null), false, l),
                l -> mLoader.loadQuickDialAvatar("m", true, l),
                l -> mLoader.loadContactAvatar(invalid, false, l),
                l -> mLoader.loadContactAvatar(new ContactId("local", "unknown"), false, l))) {
            assertNull(avatar(call));
        }
    }

    @Test
    public void eventStreamDrawables() throws Exception {
        final List<Drawable[]> got = new CopyOnWriteArrayList<>();
        // Of three parties, the middle one has no contact; the result holds 2 drawables, 60 then
        // 40, so parties without an image are left out and the order is kept.
        mLoader.loadEventStreamDrawables(new EventStream(Arrays.asList(new StreamParty(null, contact("cloud", 60)),
                new StreamParty(null, null), new StreamParty(null, contact("phonebook", 40)))), got::add);
        final Drawable[] drawables = single(got);
        assertEquals(2, drawables.length);
        assertEquals(60, ((BitmapDrawable) drawables[0]).getBitmap().getWidth());
        assertEquals(40, ((BitmapDrawable) drawables[1]).getBitmap().getWidth());
    }
}
