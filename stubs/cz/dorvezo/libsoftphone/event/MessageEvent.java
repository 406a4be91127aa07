// Stands in for the softphone engine SDK (the maker's native SIP library), which can't be had.
package cz.dorvezo.libsoftphone.event;

import androidx.annotation.Nullable;

public class MessageEvent extends Event {
    private final String mText;

    public MessageEvent(String remoteNumber, @Nullable String text) {
        super(remoteNumber);
        mText = text;
    }

    @Nullable
    public String getText() {
        return mText;
    }
}
