/*
 * Orders Named items by their names for sorting the device list adapter.
 */
package com.melvario.btcom.fragments;

import com.melvario.btcom.service.Named;

import java.util.Comparator;

class IdentityComparator implements Comparator {
    final WifiDevicesFragment fragment;

    IdentityComparator(WifiDevicesFragment fragment) {
        this.fragment = fragment;
    }

    // Entries without a name sort before named ones.
    public int compareIdentities(Named contactIdentity1, Named contactIdentity2) {
        String name1 = contactIdentity1.getName();
        String name2 = contactIdentity2.getName();
        // Non-null names use String.compareTo, which is case-sensitive: "Bob" sorts before "alice"
        // because 'B' (66) is below 'a' (97).
        if (name1 == null && name2 == null)
            return 0;
        else if (name1 != null && name2 == null)
            return 1;
        else if (name1 == null && name2 != null)
            return -1;
        else
            return name1.compareTo(name2);
    }

    @Override
    public int compare(Object obj1, Object other) {
        // Arguments that aren't Named throw ClassCastException.
        return compareIdentities((Named) obj1, (Named) other);
    }
}
