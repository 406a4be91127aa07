package cz.dorvezo.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the avatars of all parties of an event stream and reports them together, once every
 * party's load has finished. Parties without an avatar are left out; the rest keep party order.
 */
public class EventStreamDrawableLoader {

    private final EventStream mEventStream;
    private final ImageLoader mImageLoader;
    private final ImageLoader.DrawablesLoadListener mListener;
    private Bitmap[] mBitmaps;
    private int mPending;

    public EventStreamDrawableLoader(@NonNull EventStream eventStream, @NonNull ImageLoader imageLoader, @NonNull ImageLoader.DrawablesLoadListener listener) {
        mEventStream = eventStream;
        mImageLoader = imageLoader;
        mListener = listener;
    }

    /**
     * The listener hears once per call, after the last party's callback.
     */
    public void load() {
        final List<StreamParty> parties = mEventStream.parties;
        mBitmaps = new Bitmap[parties.size()];
        // Set before the first load, since a load may report at once.
        mPending = parties.size();
        // No parties: the listener gets an empty array at once.
        if (mPending == 0) {
            finish();
            return;
        }
        for (int i = 0; i < parties.size(); i++) {
            // Each callback writes its own slot, so the result keeps party order whatever order
            // the loads finish in.
            final int index = i;
            mImageLoader.loadStreamPartyAvatar(parties.get(i), false, bitmap -> {
                mBitmaps[index] = bitmap;
                // The last callback to arrive delivers the result; e.g. with 3 parties, finish
                // runs on the third.
                if (--mPending == 0) {
                    finish();
                }
            });
        }
    }

    private void finish() {
        final List<Drawable> drawables = new ArrayList<>();
        for (Bitmap bitmap : mBitmaps) {
            // A null bitmap means no avatar; it is dropped, so the array may be shorter than the
            // party list.
            if (bitmap != null) {
                drawables.add(new BitmapDrawable(AndroidUtil.getResources(), bitmap));
            }
        }
        mListener.onDrawablesLoadingFinished(drawables.toArray(new Drawable[0]));
    }
}
