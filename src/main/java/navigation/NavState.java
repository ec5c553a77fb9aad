/*
 * A last-in, first-out stack of drawer item ids that serializes together with its list.
 */
package navigation;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Back history of the drawer's items, saved with the instance state.
 */
public class NavState implements Serializable {
    private final ArrayList<Integer> itemIds = new ArrayList<>();

    public void push(int itemId) {
        itemIds.add(itemId);
    }

    public int pop() {
        // pop on an empty stack throws IndexOutOfBoundsException; isEmpty tells whether a pop can
        // succeed.
        return itemIds.remove(itemIds.size() - 1);
    }

    public boolean isEmpty() {
        return itemIds.isEmpty();
    }
}
