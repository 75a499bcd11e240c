/*
 * Stand-in for the a_vcard library (no registry serves it): the data of one contact that
 * VCardComposer writes.
 */
package a_vcard.android.syncml.pim.vcard;

import java.util.ArrayList;
import java.util.List;

import a_vcard.android.syncml.pim.PropertyNode;

public class ContactStruct {

    public String name;

    final List<String> phoneNumbers = new ArrayList<String>();

    final List<Integer> phoneTypes = new ArrayList<Integer>();

    final List<PropertyNode> extensions = new ArrayList<PropertyNode>();

    /**
     * The label and primary flag are dropped in this stub, unlike a_vcard, which keeps both with
     * the number.
     */
    public void addPhone(int type, String data, String label, boolean isPrimary) {
        phoneTypes.add(type);
        phoneNumbers.add(data);
    }

    /**
     * Kept with the contact; the composer writes only name and numbers.
     */
    public void addExtension(PropertyNode node) {
        extensions.add(node);
    }
}
