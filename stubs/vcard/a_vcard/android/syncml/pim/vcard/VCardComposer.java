/*
 * Stand-in for the a_vcard library (no registry serves it): hands the writing of a card to
 * ez-vcard. Version 1 is vCard 2.1, 2 is vCard 3.0.
 */
package a_vcard.android.syncml.pim.vcard;

import android.provider.ContactsContract.CommonDataKinds.Phone;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;

public class VCardComposer {

    public String createVCard(ContactStruct struct, int version) throws VCardException {
        if (struct.name == null || struct.name.trim().length() == 0) {
            throw new VCardException("Name is empty");
        }
        VCard card = new VCard();
        card.setFormattedName(struct.name);
        StructuredName n = new StructuredName();
        n.setFamily(struct.name);
        card.setStructuredName(n);
        for (int i = 0; i < struct.phoneNumbers.size(); i++) {
            String number = struct.phoneNumbers.get(i);
            if (number != null && number.trim().length() > 0) {
                // Only mobile numbers get a type in this stub, while a_vcard's composer also marks
                // home, work and fax numbers.
                if (struct.phoneTypes.get(i) == Phone.TYPE_MOBILE) {
                    card.addTelephoneNumber(number, TelephoneType.CELL);
                } else {
                    card.addTelephoneNumber(number);
                }
            }
        }
        VCardVersion v = version == 1 ? VCardVersion.V2_1 : VCardVersion.V3_0;
        return Ezvcard.write(card).version(v).prodId(false).go();
    }
}
