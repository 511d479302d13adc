import java.awt.Color;
import java.awt.Component;

/**
 * Single-line text-input abstraction, exposing the text-component calls the dialogs
 * depend on together with a few extras that implementations may treat as no-ops.
 */
public interface TextInput {

    /** The component to add to layouts. */
    Component asComponent();

    /**
     * These match TextField methods by name and signature, so a TextField subclass meets them
     * without declaring its own.
     */
    int getCaretPosition();
    String getText();
    void setText(String s);
    void setCaretPosition(int pos);
    boolean isEditable();
    void setEditable(boolean editable);
    void setBackground(Color c);
    void requestFocus();
    void selectAll();
    void setForeground(Color c);

    /** Attach a side component (e.g. a button) to this input. */
    void attachComponent(Component c);

    /** Sets a placeholder hint. */
    void setHint(String hint);

    /** Horizontal alignment inside the input box. */
    void setAlignmentX(float factor);
}
