package unnamed;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tells the property table how to show a field: the label of its row, and the editor to use
 * instead of the one its type gives. A combo box lists intValues (or values) under the matching
 * names.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface EditorHint {

    /**
     * Shown as the row's label.
     */
    String label() default "";

    EditorKind editor() default EditorKind.NONE;

    /**
     * names[i] labels intValues[i] for an int field, or values[i] for string choices.
     */
    int[] intValues() default {};

    String[] names() default {};

    String[] values() default {};

}
