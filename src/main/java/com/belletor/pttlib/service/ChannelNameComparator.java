/*
 * Comparator that orders Channel objects by name, ignoring case under the default locale. It is
 * raw-typed, so compare casts both arguments to Channel. The service reference is stored but
 * unused in the comparison.
 */
package com.belletor.pttlib.service;

import com.belletor.pttlib.service.model.Channel;

import java.util.Comparator;
import java.util.Locale;

class ChannelNameComparator implements Comparator {

    /**
     * Returns 0 when either name is null, so such channels tie with every other. Example: "Beta"
     * against "alpha" compares "beta" with "alpha" and gives a positive result.
     */
    public int compareNames(Channel channel1, Channel channel2) {
        int i = 0;
        if(channel1.name == null || channel2.name == null)
            return i;
        String s = channel1.name.toLowerCase(Locale.getDefault());
        String s1 = channel2.name.toLowerCase(Locale.getDefault());
        i = s.compareTo(s1);
        return i;
    }

    @Override
    public int compare(Object first, Object second) {
        return compareNames((Channel)first, (Channel)second);
    }

    final InterpttService service;

    ChannelNameComparator(InterpttService interpttService) {
        super();
        service = interpttService;
    }
}
