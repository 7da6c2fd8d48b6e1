package net.welrato.cjroic;

import java.lang.reflect.Field;

/**
 * Each test is a new process of the app. Robolectric keeps the app's classes, with their static
 * fields, from one test to the next in a JVM; the app keeps some objects for the life of its
 * process in static fields (pages made once, helpers bound to the first context). This empties
 * those fields again, as a new process would have them.
 */
public final class NewProcess {
    private NewProcess() {
    }

    public static void clear(Class<?> cls, String... fields) throws Exception {
        for (String name : fields) {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
    }
}
