/*
 * Stand-in for the a_vcard library (no registry serves it): collects the cards that
 * VCardParser reads, in file order.
 */
package a_vcard.android.syncml.pim;

import java.util.ArrayList;
import java.util.List;

public class VDataBuilder {

    public List<VNode> vNodeList = new ArrayList<VNode>();
}
