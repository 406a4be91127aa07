package cz.dorvezo.util;

import cz.dorvezo.ali.Json;

public final class Types {
    private Types() {
    }

    /** Converts a value to String (a Json by its string value, anything else by toString()); null stays null. */
    public static <T> T convertTo(Object value, Class<T> cls) {
        if (value == null) {
            return null;
        }
        return cls.cast(value instanceof Json ? ((Json) value).asString() : value.toString());
    }
}
