import java.awt.Component;
import java.awt.TextField;

/**
 * TextInput backed by an AWT TextField.
 */
public class TextFieldInput extends TextField implements TextInput {

    @Override
    public Component asComponent() {
        return this;
    }

    @Override
    public void attachComponent(Component c) {
        // not supported by the AWT field
    }

    /**
     * Hint and alignment calls are accepted and ignored; the field's appearance stays unchanged.
     */
    @Override
    public void setHint(String hint) {
    }

    @Override
    public void setAlignmentX(float factor) {
    }
}
