/*
 * Turns a LabelButton into an on/off toggle. It listens for the button's actions and flips its
 * state on each one. Each change swaps the button's first icon between two names, then tells item
 * listeners and action listeners, in that order. The action event carries the command for the new
 * state. Listeners are kept in an EventListenerList keyed by listener classes, which are resolved
 * by name once and cached in static fields.
 */
import java.awt.ItemSelectable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.event.EventListenerList;

public class ToggleItem implements ItemSelectable, ActionListener {
	private boolean selected;
	private EventListenerList listenerList;
	private LabelButton owner;
	private String onLabel, offLabel;
	private String selectedCommand;
	private String unselectedCommand;

	public ToggleItem(LabelButton _owner, String _onLabel, String _offLabel, String _selectedCommand, String _unselectedCommand, boolean defaultValue) {
		owner = _owner;
		onLabel = _onLabel;
		offLabel = _offLabel;
		selectedCommand = _selectedCommand;
		unselectedCommand = _unselectedCommand;
		listenerList = new EventListenerList();
		// selected starts false, so the first call makes sure the second is a real change. The
		// starting icon is set either way.
		setSelected(!defaultValue);
		setSelected(defaultValue);
		// A button press reaches this toggle only through the button's listener path, which
		// LabelButton skips when a console handler is set.
		owner.addActionListener(this);
	}

	public void setSelected(boolean value) {
		// Repeated values are ignored, so no events fire unless the state changes.
		if (selected == value) return;
		selected = value;
		owner.setIcon(0, selected ? onLabel : offLabel);
		fireItemStateChanged(new ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, owner, isSelected() ? ItemEvent.SELECTED : ItemEvent.DESELECTED));
		fireActionPerformed(new ActionEvent(owner, ActionEvent.ACTION_PERFORMED, getCommand()));
		owner.repaint();
	}
	
    private final void fireItemStateChanged(ItemEvent e) {
        Object[] listeners = listenerList.getListenerList();
        // The listener list stores class and listener pairs, so the loop walks backward two at a
        // time, calling the most recently added first.
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==(itemListenerType == null ? (itemListenerType = class$(StringTable.getString(15018))) : itemListenerType)) {
                ((ItemListener)listeners[i+1]).itemStateChanged(e);
            }
        }
    }

	public boolean isSelected() {
		return selected;
	}

	public String getCommand() {
		return isSelected() ? selectedCommand : unselectedCommand;
	}

	public void addItemListener(ItemListener l) {
		listenerList.add(itemListenerType == null ? (itemListenerType = class$(StringTable.getString(15018))) : itemListenerType,l);
	}

	/**
	 * Returns null when not selected, or else the button's label as the single selected object.
	 */
	public Object[] getSelectedObjects() {
		if (!isSelected()) return null;
		return new Object[] { owner.getText() };
	}

	public void removeItemListener(ItemListener l) {
		listenerList.remove(itemListenerType == null ? (itemListenerType = class$(StringTable.getString(15018))) : itemListenerType,l);
	}

	public void actionPerformed(ActionEvent e) {
		setSelected(!isSelected());
	}

	public void addActionListener(ActionListener l) {
		listenerList.add(actionListenerType == null ? (actionListenerType = class$(StringTable.getString(14988))) : actionListenerType,l);
	}
	
    private final void fireActionPerformed(ActionEvent e) {
        Object[] listeners = listenerList.getListenerList();
        for (int i = listeners.length-2; i>=0; i-=2) {
            if (listeners[i]==(actionListenerType == null ? (actionListenerType = class$(StringTable.getString(14988))) : actionListenerType)) {
                ((ActionListener)listeners[i+1]).actionPerformed(e);
            }
        }
    }
    
    // Resolves a listener class by name for use as an EventListenerList key.
    private static Class class$(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    /**
     * These caches are filled on first use, so add, remove and fire all compare against the same
     * Class object.
     */
    static Class itemListenerType;
    static Class actionListenerType;
}
