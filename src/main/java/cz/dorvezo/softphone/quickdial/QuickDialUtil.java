package cz.dorvezo.softphone.quickdial;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Log;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class QuickDialUtil {

    private static final Log LOG = new Log(QuickDialUtil.class);

    /** A JSON object under getFilesDir(): record id -> {"fileId": .., "fileExt": ..}. */
    static final String STORAGE_FILE = "quickdial.json";

    private QuickDialUtil() {
    }

    /**
     * Reads the records from the storage file; no file (or one that cannot be read) gives no records.
     */
    @NonNull
    public static Storage getStorage() {
        final File file = new File(AndroidUtil.getApplicationContext().getFilesDir(), STORAGE_FILE);
        Json.Dict records = new Json.Dict();
        if (file.exists()) {
            try {
                records = Json.Dict.parse(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            } catch (IOException e) {
                LOG.error("Cannot read " + file + ": " + e);
            }
        }
        return new Storage(records);
    }

    public static class Storage {

        private final Json.Dict mRecords;

        private Storage(@NonNull Json.Dict records) {
            mRecords = records;
        }

        /** The record with this id, null if there is none. */
        @Nullable
        public QuickDialItem getItem(@NonNull String id) {
            final Json record = mRecords.get(id);
            if (record == null) {
                return null;
            }
            return new QuickDialItem(record.asDict().getString("fileId"), record.asDict().getString("fileExt"));
        }
    }
}
