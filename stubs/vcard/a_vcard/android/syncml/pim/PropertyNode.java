/*
 * Stand-in for the a_vcard library (no registry serves it): one property of a vCard, its name
 * upper-case without parameters and its decoded value, "" when empty.
 */
package a_vcard.android.syncml.pim;

public class PropertyNode {

    public String propName;

    public String propValue;

    public PropertyNode() {
    }

    public PropertyNode(String propName, String propValue) {
        this.propName = propName;
        this.propValue = propValue == null ? "" : propValue;
    }
}
