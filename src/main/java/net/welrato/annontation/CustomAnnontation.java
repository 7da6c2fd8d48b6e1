/*
 * Binds views into annotated fields by reflection. The constructors collect the declared fields of
 * the object's class, or of its direct superclass, and pass them straight to initAnonnotation. For
 * each field marked FindView or FindViewArray, initAnonnotation resolves the ids and looks the
 * views up, either in the given root view or else in the object and then the context through
 * getType. It then applies any requested text size, text colour, visibility and click listener and
 * writes the views into the field. Lookups happen at construction time, so the views must already
 * be in the layout by then.
 */
package net.welrato.annontation;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class CustomAnnontation {

    /**
     * Only fields declared directly on the runtime class are scanned, and inherited fields are
     * ignored.
     */
    public CustomAnnontation(Context context, Object object, View view) {
        Field[] fields = object.getClass().getDeclaredFields();
        initAnonnotation(context, object, view, fields);
    }

    public CustomAnnontation(Context context, Object object, View view, boolean getSuper) {
        Field[] fields;
        // With getSuper set, only the immediate superclass's declared fields are scanned, not the
        // subclass's own, so annotations on a parent class are processed instead.
        if (getSuper) {
            fields = object.getClass().getSuperclass().getDeclaredFields();
        } else {
            fields = object.getClass().getDeclaredFields();
        }
        initAnonnotation(context, object, view, fields);
    }

    /**
     * Searches the object when it is an Activity, View or Dialog; any other type yields null,
     * which makes the caller retry with the context.
     */
    private View getType(Object object, int ids) {
        if (object instanceof Activity) {
            Activity activity = (Activity) object;
            return activity.findViewById(ids);
        } else if (object instanceof View) {
            View view = (View) object;
            return view.findViewById(ids);
        } else if (object instanceof Dialog) {
            Dialog dialog = (Dialog) object;
            return dialog.findViewById(ids);
        }

        return null;
    }

    public void initAnonnotation(Context context, Object object, View view, Field[] fields) {
        for (Field field : fields) {
            for (Annotation annotation : field.getAnnotations()) {
                // Each annotation on the field is checked, so a field carrying both annotations
                // goes through both branches in turn.
                if (annotation instanceof CustomAnnontationInterface.FindView) {

                    final CustomAnnontationInterface.FindView findViewAnno = field.getAnnotation(CustomAnnontationInterface.FindView.class);

                    if (findViewAnno != null) {
                        int id = findViewAnno.id();
                        if (id == 0) {
                            // Fall back to the resource id named like the field
                            id = context.getResources().getIdentifier(field.getName(), "id", context.getPackageName());
                        }

                        // When neither the explicit id nor the name lookup gives an id, the field
                        // is left untouched and no styling happens.
                        if (id != 0) {
                            View findView;
                            // Without a root view, the object is searched first and then the
                            // context; with a root view, only that view's subtree is searched. For
                            // example, a plain holder object makes getType return null, so an
                            // Activity passed as context is searched instead.
                            if (view == null) {
                                findView = getType(object, id);
                                if (findView == null) findView = getType(context, id);
                            } else {
                                findView = view.findViewById(id);
                            }

                            // An unresolved view gets no styling or listener, and the field keeps
                            // whatever value it already held.
                            if (findView != null) {
                                // The size is in dip and only positive values are applied; for
                                // example, textsize 16 sets 16dip on a TextView.
                                if (findViewAnno.textsize() > 0) {
                                    if (findView instanceof TextView)
                                        ((TextView) findView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findViewAnno.textsize());
                                    else if (findView instanceof Button)
                                        ((Button) findView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findViewAnno.textsize());
                                    else if (findView instanceof EditText)
                                        ((EditText) findView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findViewAnno.textsize());
                                }
                                // textcolor must be a string Color.parseColor accepts, such as
                                // "#FF0000"; an invalid one throws IllegalArgumentException, which
                                // is not caught here and stops the remaining binding.
                                if (findViewAnno.textcolor().length() > 0) {
                                    if (findView instanceof TextView)
                                        ((TextView) findView).setTextColor(Color.parseColor(findViewAnno.textcolor()));
                                    else if (findView instanceof Button)
                                        ((Button) findView).setTextColor(Color.parseColor(findViewAnno.textcolor()));
                                    else if (findView instanceof EditText)
                                        ((EditText) findView).setTextColor(Color.parseColor(findViewAnno.textcolor()));
                                }
                                // Only the View.VISIBLE, INVISIBLE and GONE values match; any
                                // other non-negative value is ignored.
                                if (findViewAnno.visible() > -1) {
                                    switch (findViewAnno.visible()) {
                                        case View.VISIBLE:
                                            findView.setVisibility(View.VISIBLE);
                                            break;
                                        case View.INVISIBLE:
                                            findView.setVisibility(View.INVISIBLE);
                                            break;
                                        case View.GONE:
                                            findView.setVisibility(View.GONE);
                                            break;
                                    }
                                }
                                if (findViewAnno.click().trim().length() > 0) {
                                    // "this" makes the bound object itself the listener; if the
                                    // object does not implement View.OnClickListener, the cast
                                    // throws ClassCastException outside any try.
                                    if (findViewAnno.click().equals("this")) {
                                        findView.setOnClickListener((android.view.View.OnClickListener) object);
                                    } else {
                                        try {
                                            // Any other value names a public field, inherited ones
                                            // included, that holds the listener. Lookup or cast
                                            // failures are printed and skipped, and a null field
                                            // value sets no listener.
                                            Field addListener = object.getClass().getField(findViewAnno.click());
                                            findView.setOnClickListener((android.view.View.OnClickListener) addListener.get(object));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                try {
                                    // setAccessible lets private fields be written. A field whose
                                    // type cannot hold the found view makes set() throw, and that
                                    // is printed and skipped.
                                    field.setAccessible(true);
                                    field.set(object, findView);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } else if (annotation instanceof CustomAnnontationInterface.FindViewArray) {

                    final CustomAnnontationInterface.FindViewArray findViewAnno = field.getAnnotation(CustomAnnontationInterface.FindViewArray.class);

                    if (findViewAnno != null) {

                        // The ids are used as given, with no name-based fallback as in FindView.
                        int[] arrays = findViewAnno.ids();
                        // Positions follow the order of ids, and unresolved entries stay null; for
                        // example, ids {a, b, c} with b missing give [viewA, null, viewC].
                        View[] findView = new View[arrays.length];

                        if (arrays.length > 0) {
                            int count = 0;
                            for (int ids : arrays) {
                                if (view == null) {
                                    findView[count] = getType(object, ids);
                                    if (findView[count] == null) findView[count] = getType(context, ids);
                                } else {
                                    findView[count] = view.findViewById(ids);
                                }
                                // The index still advances past a missing view so later views keep
                                // their slots.
                                if (findView[count] == null) {
                                    count++;
                                    continue;
                                }
                                if (findViewAnno.textsize() > 0) {
                                    if (findView[count] instanceof TextView)
                                        ((TextView) findView[count]).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findViewAnno.textsize());
                                    else if (findView[count] instanceof Button)
                                        ((Button) findView[count]).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findViewAnno.textsize());
                                    else if (findView[count] instanceof EditText)
                                        ((EditText) findView[count]).setTextSize(TypedValue.COMPLEX_UNIT_DIP, findViewAnno.textsize());
                                }

                                if (findViewAnno.textcolor().length() > 0) {
                                    if (findView[count] instanceof TextView)
                                        ((TextView) findView[count]).setTextColor(Color.parseColor(findViewAnno.textcolor()));
                                    else if (findView[count] instanceof Button)
                                        ((Button) findView[count]).setTextColor(Color.parseColor(findViewAnno.textcolor()));
                                    else if (findView[count] instanceof EditText)
                                        ((EditText) findView[count]).setTextColor(Color.parseColor(findViewAnno.textcolor()));
                                }

                                if (findViewAnno.visible() > -1) {
                                    switch (findViewAnno.visible()) {
                                        case View.VISIBLE:
                                            findView[count].setVisibility(View.VISIBLE);
                                            break;
                                        case View.INVISIBLE:
                                            findView[count].setVisibility(View.INVISIBLE);
                                            break;
                                        case View.GONE:
                                            findView[count].setVisibility(View.GONE);
                                            break;
                                    }
                                }

                                if (findViewAnno.click().trim().length() > 0) {
                                    if (findViewAnno.click().equals("this")) {
                                        findView[count].setOnClickListener((android.view.View.OnClickListener) object);
                                    } else {
                                        try {
                                            Field addListener = object.getClass().getField(findViewAnno.click());
                                            findView[count].setOnClickListener((android.view.View.OnClickListener) addListener.get(object));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Advancing here after styling keeps count equal to the position
                                // of the next id.
                                count++;
                            }
                        }

                        // Only array-typed fields are assigned; for any other field type the
                        // lookups and styling still happen, but nothing is stored.
                        if (field.getType().isArray()) {
                            try {
                                field.setAccessible(true);
                                // A new array of the field's component type, such as TextView[],
                                // receives the views. A found view of another type makes arraycopy
                                // throw ArrayStoreException, which is caught, so the field is not
                                // set. Null entries copy as null, and empty ids store a
                                // zero-length array.
                                Object typedViews = java.lang.reflect.Array.newInstance(field.getType().getComponentType(), findView.length);
                                System.arraycopy(findView, 0, typedViews, 0, findView.length);
                                field.set(object, typedViews);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            }
        }
    }

}
