/*
 * Declares two runtime field annotations that CustomAnnontation reads by reflection: FindView
 * binds one view, with id 0 meaning use the resource id named like the field, and FindViewArray
 * binds an array from explicit ids. Defaults of -1, an empty string and 0 mean leave that property
 * unchanged.
 */
package net.welrato.annontation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class CustomAnnontationInterface {

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FindView {
        int id() default 0;

        int visible() default -1;

        String click() default "";

        String textcolor() default "";

        int textsize() default 0;
    }

    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface FindViewArray {
        int[] ids();

        int visible() default -1;

        String click() default "";

        String textcolor() default "";

        int textsize() default 0;
    }

}
