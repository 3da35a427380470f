package com.renreren.talker.view.index;

import java.util.Comparator;

/**
 * @Description: 联系人按索引字母排序
 */
public class IndexComparator implements Comparator {
    @Override
    public int compare(Object lhs, Object rhs) {

        return compareIndex((IndexedContact) lhs, (IndexedContact) rhs);
    }

    public int compareIndex(IndexedContact contact1, IndexedContact contact2) {
        // Equal letters compare equal. Otherwise, if the left contact is "@" or the right is "#", the
        // result is -1. So "@" sorts first and "#" last, and other letters compare as strings. Index
        // letters must not be null.
        if (contact1.getIndexLetter().equals(contact2.getIndexLetter())) {
            return 0;
        }
        if (!contact1.getIndexLetter().equals("@")
                && !contact2.getIndexLetter().equals("#")) {

            if (contact1.getIndexLetter().equals("#")
                    || contact2.getIndexLetter().equals("@")) {
                return 1;
            } else {
                return contact1.getIndexLetter().compareTo(
                        contact2.getIndexLetter());
            }
        }
        return -1;

    }
}
