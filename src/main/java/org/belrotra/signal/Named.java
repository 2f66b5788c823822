package org.belrotra.signal;

import android.support.annotation.NonNull;

/**
 * Named entities are ordered by name, with comparison delegated to compareByName.
 */
public interface Named extends Comparable {

    /**
     * Compares this object to the specified object to determine their relative
     * order.
     * @param another the object to compare to this instance.
     * @return a negative integer if this instance is less than {@code another};
     * a positive integer if this instance is greater than
     * {@code another}; 0 if this instance has the same order as
     * {@code another}.
     */
    default int compareByName(@NonNull Named another) {
        // Throws if either name is null, since String.compareTo needs a non-null argument.
        return getName().compareTo(another.getName());
    }

    /**
     * @return The ID of this entity.
     */
    String getId();

    /**
     * @return The name of this entity.
     */
    String getName();

    @Override
    default int compareTo(@NonNull Object another) {
        // Throws ClassCastException when the argument is not a Named.
        return compareByName((Named)another);
    }
}
