package com.lorvidex.notifier;

import java.lang.reflect.Field;

/** DatabaseHelper and VoiceEngine keep a static instance that would outlive a test's application. */
final class Singletons {
    private Singletons() {}

    static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{DatabaseHelper.class, VoiceEngine.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) instanceof DatabaseHelper) ((DatabaseHelper) instance.get(null)).close();
            instance.set(null, null);
        }
    }
}
