/*
 * Resolves avatars for stream parties, contacts and quick-dial items to image files, then decodes
 * them as bitmaps through the Glide RequestManager given at construction. Stream-party lookups
 * prefer a quick-dial record over a contact, and contact ids are first resolved to contact data.
 * Every route ends either in loadImage or in an immediate null report to the AvatarLoadListener.
 * The optional override is a pixel size applied to both dimensions of the decoded bitmap.
 */
package cz.dorvezo.imageloader;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.contact.Contact;
import cz.dorvezo.contact.ContactFilterHelper;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.event.EventStream;
import cz.dorvezo.libsoftphone.event.StreamParty;
import cz.dorvezo.softphone.content.SoftphoneGuiContext;
import cz.dorvezo.softphone.quickdial.QuickDialItem;
import cz.dorvezo.softphone.quickdial.QuickDialUtil;
import cz.dorvezo.util.Units;

import java.io.File;

public class ImageLoader {

    /**
     * Receives the decoded bitmap, or null when no record, no file or a failed load leaves nothing
     * to show; missing-record cases are reported before the calling method returns.
     */
    public interface AvatarLoadListener{
        void onAvatarLoadFinished(@Nullable Bitmap bitmap);
    }

    public interface DrawablesLoadListener{
        void onDrawablesLoadingFinished(@NonNull Drawable[] drawables);
    }

    /**
     * Every request here and every builder handed out by load and asBitmap goes through this one
     * manager.
     */
    private RequestManager mGlide;

    public ImageLoader(@NonNull RequestManager glide) {
        mGlide = glide;
    }

    /**
     * Builds an EventStreamDrawableLoader around this loader and the listener and starts it at
     * once.
     */
    public void loadEventStreamDrawables(@NonNull EventStream eventStream, @NonNull DrawablesLoadListener listener){
        new EventStreamDrawableLoader(eventStream, this, listener).load();
    }

    /**
     * A quick-dial record id wins over a contact id, and an id whose item is missing reports null
     * without falling back to the contact. For quick-dial items large is ignored and only override
     * sizes the image; for contacts large picks the photo file.
     */
    public void loadStreamPartyAvatar(@NonNull StreamParty streamParty, boolean large, @Nullable Integer override, @NonNull ImageLoader.AvatarLoadListener avatarLoadListener){
        if (streamParty.quickDialRecordId != null) {
            final QuickDialItem item = QuickDialUtil.getStorage().getItem(streamParty.quickDialRecordId);
            if (item != null) {
                loadQuickDialAvatar(item, override, avatarLoadListener);
            } else {
                avatarLoadListener.onAvatarLoadFinished(null);
            }
        } else {
            final ContactId contactId = streamParty.contactId;
            if (contactId != null) {
                loadContactAvatar(contactId, large, override, avatarLoadListener);
            } else {
                avatarLoadListener.onAvatarLoadFinished(null);
            }
        }
    }

    /**
     * With no override, the quick-dial branch derives a size from large, while contacts load at
     * Glide's default size.
     */
    public void loadStreamPartyAvatar(@NonNull StreamParty streamParty, boolean large, @NonNull ImageLoader.AvatarLoadListener avatarLoadListener){
        if (streamParty.quickDialRecordId != null) {
            loadQuickDialAvatar(streamParty.quickDialRecordId, large, avatarLoadListener);
        } else {
            final ContactId contactId = streamParty.contactId;
            if (contactId != null) {
                loadContactAvatar(contactId, large, avatarLoadListener);
            } else {
                avatarLoadListener.onAvatarLoadFinished(null);
            }
        }
    }

    public void loadContactAvatar(@NonNull ContactId contactId, boolean large, @NonNull AvatarLoadListener avatarLoadListener){
        loadContactAvatar(contactId, large, null, avatarLoadListener);
    }

    /**
     * Pins the bitmap to a 40 dp square converted to pixels, so preferLargeImage only chooses
     * which contact photo file is read.
     */
    public void loadNotificationAvatar(@NonNull StreamParty streamParty, boolean preferLargeImage, @NonNull AvatarLoadListener avatarLoadListener){
        loadStreamPartyAvatar(streamParty, preferLargeImage, Units.dp(40.0F), avatarLoadListener);
    }

    /**
     * If the contact source is not valid or the contact is not found, this reports null, like the
     * other entry points.
     */
    public void loadContactAvatar(@NonNull ContactId contactId, boolean large, @Nullable Integer override, @NonNull AvatarLoadListener avatarLoadListener){
        // The source check runs before the store lookup, so contacts from an invalid source never
        // reach Instance.Contacts; a lookup returning null is also reported as null.
        final Json.Dict contactData = contactId != null && ContactFilterHelper.isValidContactSource(contactId.source) ? Instance.Contacts.get(contactId) : null;
        if(contactData != null){
            final Contact contact = new Contact(contactData);
            loadContactAvatar(contact, large, override, avatarLoadListener);
        } else {
            avatarLoadListener.onAvatarLoadFinished(null);
        }
    }

    public void loadContactAvatar(@NonNull Contact contact, boolean large, @NonNull AvatarLoadListener avatarLoadListener){
        loadContactAvatar(contact, large, null, avatarLoadListener);
    }

    public void loadContactAvatar(@NonNull Contact contact, boolean large, @Nullable Integer override, @NonNull AvatarLoadListener avatarLoadListener){
        final File image = large ? contact.getLargePhotoPath() : contact.getPhotoPath();
        loadImage(image, override, avatarLoadListener);
    }

    public void loadQuickDialAvatar(@NonNull String quickDialId, boolean large, @NonNull AvatarLoadListener avatarLoadListener){
        // Storage may return null for an unknown id; the next overload then reports null.
        loadQuickDialAvatar(QuickDialUtil.getStorage().getItem(quickDialId), large, avatarLoadListener);
    }

    public void loadQuickDialAvatar(@NonNull QuickDialItem item, boolean large, @NonNull AvatarLoadListener avatarLoadListener){
        // Large avatars use the screen width as their square size; small ones use the
        // dimen_qd_icon dimension in pixels, truncated by the cast, so 56.7 px becomes 56.
        final int override = large
                ? AndroidUtil.getScreenWidth()
                : (int) AndroidUtil.getResources().getDimension(cz.dorvezo.gui.softphone.R.dimen.dimen_qd_icon);

        if(item != null){
            loadQuickDialAvatar(item, override, avatarLoadListener);
        }else {
            avatarLoadListener.onAvatarLoadFinished(null);
        }
    }

    public void loadQuickDialAvatar(@NonNull QuickDialItem item, @Nullable Integer override, @NonNull AvatarLoadListener avatarLoadListener){
        // TextUtils.isEmpty covers both a null and an empty file id, and either means no avatar.
        if(TextUtils.isEmpty(item.getFileId())){
            avatarLoadListener.onAvatarLoadFinished(null);
            return;
        }
        // The file's existence is not checked here; a missing file surfaces through onLoadFailed.
        final File path = SoftphoneGuiContext.instance().pathFromId(item.getFileId(), item.getFileExt());
        loadImage(path, override, avatarLoadListener);
    }

    private void loadImage(@Nullable File file, Integer overrideSize, @NonNull AvatarLoadListener imageLoadListener){

        // A null file or an empty path reports null without starting any request.
        if(file != null && !TextUtils.isEmpty(file.getPath())){
            // DiskCacheStrategy.NONE keeps these bitmaps out of Glide's disk cache; only the
            // default memory cache can serve repeat loads.
            final RequestBuilder<Bitmap> imageRequest = mGlide
                    .asBitmap()
                    .load(file)
                    .diskCacheStrategy(DiskCacheStrategy.NONE);
            // override(int) uses the value for width and height, so 120 asks for a 120 x 120
            // bitmap.
            if(overrideSize != null){
                imageRequest.override(overrideSize);
            }

            imageRequest.into(new CustomTarget<Bitmap>() {
                @Override
                public void onResourceReady(@NonNull Bitmap bitmap, @Nullable Transition<? super Bitmap> transition) {
                    imageLoadListener.onAvatarLoadFinished(bitmap);
                }

                // Clearing notifies nobody, so a load cleared before it finishes leaves the
                // listener without any call.
                @Override
                public void onLoadCleared(@Nullable Drawable placeholder) {

                }

                @Override
                public void onLoadFailed(@Nullable Drawable errorDrawable) {
                    imageLoadListener.onAvatarLoadFinished(null);
                }
            });
        } else {
            imageLoadListener.onAvatarLoadFinished(null);
        }
    }

    /**
     * Pass-throughs for callers building their own requests; unlike loadImage they keep Glide's
     * default disk caching and use no listener.
     */
    public RequestBuilder<Drawable> load(@NonNull String resourcePath) {
        return mGlide.load(resourcePath);
    }

    public RequestBuilder<Drawable> load(@NonNull File resourceFile) {
        return mGlide.load(resourceFile);
    }

    public RequestBuilder<Bitmap> asBitmap() {
        return mGlide.asBitmap();
    }
}
