/*
 * Interface whose two methods each compare two objects and return an int.
 */
package unnamed;

public interface ObjectComparator {
    int compareItems(Object a, Object b);
    int compareByKey(Object a, Object b);
}
