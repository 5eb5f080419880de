// Stand-in for the DICOM library, written from the project's callers: the items of a sequence
// element (VR SQ). An item added here belongs to the dataset holding the sequence.
package org.dcm4che3.data;

import java.util.ArrayList;
import java.util.Collection;

public class Sequence extends ArrayList<Attributes> {

    private static final long serialVersionUID = 1L;

    private final Attributes parent;

    Sequence(Attributes parent, int initialCapacity) {
        super(initialCapacity);
        this.parent = parent;
    }

    private Attributes link(Attributes item) {
        if (item.getParent() != null && item.getParent() != parent) {
            throw new IllegalStateException("Item already contained by another Sequence");
        }
        item.setParent(parent);
        return item;
    }

    @Override
    public boolean add(Attributes item) {
        return super.add(link(item));
    }

    @Override
    public boolean addAll(Collection<? extends Attributes> items) {
        for (Attributes item : items) {
            add(item);
        }
        return !items.isEmpty();
    }
}
