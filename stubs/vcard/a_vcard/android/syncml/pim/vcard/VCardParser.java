/*
 * Stand-in for the a_vcard library (no registry serves it): hands the parsing to ez-vcard and
 * gives each card's FN and TEL properties to the builder.
 */
package a_vcard.android.syncml.pim.vcard;

import java.util.List;

import a_vcard.android.syncml.pim.PropertyNode;
import a_vcard.android.syncml.pim.VDataBuilder;
import a_vcard.android.syncml.pim.VNode;
import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.property.FormattedName;
import ezvcard.property.Telephone;
import ezvcard.property.VCardProperty;

public class VCardParser {

    /**
     * Returns false when the text holds no card.
     */
    public boolean parse(String data, String charset, VDataBuilder builder) {
        // This stub ignores the charset argument and keeps only FN and TEL, unlike a_vcard, which
        // decodes with that charset and keeps every property.
        List<VCard> cards = Ezvcard.parse(data).all();
        for (VCard card : cards) {
            VNode node = new VNode();
            for (VCardProperty property : card.getProperties()) {
                if (property instanceof FormattedName) {
                    node.propList.add(new PropertyNode("FN", ((FormattedName) property).getValue()));
                } else if (property instanceof Telephone) {
                    Telephone tel = (Telephone) property;
                    String number = tel.getText() != null ? tel.getText()
                            : tel.getUri() == null ? "" : tel.getUri().getNumber();
                    node.propList.add(new PropertyNode("TEL", number));
                }
            }
            builder.vNodeList.add(node);
        }
        return !cards.isEmpty();
    }
}
