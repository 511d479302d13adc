/*
 * Declares a callback that receives a table of configuration parameters to apply.
 */
import java.util.Hashtable;

public abstract interface ConfigListener {

    public abstract void applyParams(Hashtable params);
}
