package cz.dorvezo.contact;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

public final class ContactFilterHelper {

    /** The contact sources this app shows: the device phonebook, the cloud directory and its own contacts. */
    private static final List<String> VALID_SOURCES = Arrays.asList("phonebook", "cloud", "local");

    private ContactFilterHelper() {
    }

    public static boolean isValidContactSource(@Nullable String source) {
        // Exact, case-sensitive match; null is never valid.
        return VALID_SOURCES.contains(source);
    }
}
