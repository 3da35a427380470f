/*
 * Comparator that orders User objects by nickname, ignoring case under the default locale. It is
 * raw-typed, so compare casts both arguments to User before comparing.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.service.model.User;

import java.util.Comparator;
import java.util.Locale;

class NicknameComparator implements Comparator {

    public int compareNicknames(User user1, User user2) {
        int i = 0;

        // A null user or null nick gives 0, so such users tie with every other. Example: "bob"
        // against "Alice" compares "bob" with "alice" and gives a positive result.
        if(user1 == null || user1.nick == null || user2 == null || user2.nick == null)
            return i;

        String s = user1.nick.toLowerCase(Locale.getDefault());
        String s1 = user2.nick.toLowerCase(Locale.getDefault());
        i = s.compareTo(s1);
        return i;
    }

    @Override
    public int compare(Object first, Object second) {
        return compareNicknames((User)first, (User)second);
    }

    final InterpttService service;

    NicknameComparator(InterpttService interpttService) {
        super();
        service = interpttService;
    }
}
