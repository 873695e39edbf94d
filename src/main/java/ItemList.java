/*
 * Collects either small integers or Equipment objects in one Vector and converts the whole list to
 * an array. Each conversion casts every element, so one list must hold only one kind.
 */
import java.util.Vector;

public final class ItemList {

    private Vector elements = new Vector();

    public final void addValue(int value) {
        elements.addElement(new Integer(value));
    }

    public final void addItem(Equipment item) {
        elements.addElement(item);
    }

    public final byte[] toByteArray() {
        // An empty list gives null, not an empty array.
        if (elements.size() > 0) {
            byte[] result = new byte[elements.size()];
            for (int i = 0; i < result.length; i++) {
                // byteValue keeps the low eight bits, so 300 becomes 44 and 200 becomes -56.
                result[i] = ((Integer) elements.elementAt(i)).byteValue();
            }
            return result;
        } else {
            return null;
        }
    }

    public final Equipment[] toItemArray() {
        if (elements.size() > 0) {
            Equipment[] result = new Equipment[elements.size()];
            for (int i = 0; i < result.length; i++) {
                result[i] = (Equipment) elements.elementAt(i);
            }
            return result;
        } else {
            return null;
        }
    }
}
