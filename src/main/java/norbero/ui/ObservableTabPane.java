/*
 * Extends JTabbedPane to observe its own selection changes and pass each one to registered
 * PageListeners as two RangeEvents: first the previous index with 0, then the new index with 1.
 */
package norbero.ui;

import norbero.event.BaseEvent;
import norbero.event.PageListener;
import norbero.event.RangeEvent;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class ObservableTabPane extends JTabbedPane
        implements ChangeListener {

    /**
     * Starts at the selection at construction time, which is -1 for a pane with no tabs.
     */
    private int lastIndex;
    
    protected Set listeners = new HashSet();

    public ObservableTabPane() {

        this.lastIndex = getSelectedIndex();
        addChangeListener(this);
    }

    @Override
    public void stateChanged(ChangeEvent event) {

        notifyListeners(new RangeEvent(this,lastIndex, 0));
        notifyListeners(new RangeEvent(this,getSelectedIndex(), 1));
        lastIndex = getSelectedIndex();
        
    }

    protected void addListener(PageListener listener) {
        synchronized (this.listeners) {
            this.listeners.add(listener);
        }
    }

    private void notifyListeners(BaseEvent event) {
        Iterator iterator;
        synchronized (this.listeners) {
            // The listener set is copied under the lock and iterated outside it, so listeners can
            // be added while notification runs.
            iterator = new HashSet(this.listeners).iterator();
        }
        while (iterator.hasNext()) {
            ((PageListener) iterator.next()).onPage(event);
        }
    }

    public int getLastIndex() {
        return lastIndex;
    }
}
