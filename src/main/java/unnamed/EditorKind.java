package unnamed;

/**
 * The editor the property table builds for a field marked with {@link EditorHint}. NONE keeps the
 * editor chosen by the field's type.
 */
public enum EditorKind {

    /**
     * The default of EditorHint.editor, so a hint that only sets a label keeps the type's editor.
     */
    NONE,

    COLOR_PICKER,

    SLIDER,

    COMBOBOX,

    SPRITE_PICKER,

    MODEL_PICKER

}
