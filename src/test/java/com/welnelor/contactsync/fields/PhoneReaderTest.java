package com.welnelor.contactsync.fields;

import static org.junit.Assert.assertEquals;

import android.database.MatrixCursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.welnelor.payload.LabeledValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneReaderTest {

  private LabeledValue read(String number, int type, String label) {
    MatrixCursor cursor = new MatrixCursor(new String[] {Phone.NUMBER, Phone.TYPE, Phone.LABEL});
    cursor.addRow(new Object[] {number, type, label});
    cursor.moveToFirst();
    return PhoneReader.readPhone(RuntimeEnvironment.getApplication(), cursor);
  }

  @Test
  public void storesTheNormalisedNumberWithItsTypeLabel() {
    LabeledValue phone = read("(020) 7946-0000", Phone.TYPE_MOBILE, null);
    assertEquals("02079460000", phone.value);
    assertEquals("Mobile", phone.label);
  }

  @Test
  public void customTypeKeepsTheStoredLabel() {
    assertEquals("Office line", read("+44 20 7946 0000", Phone.TYPE_CUSTOM, "Office line").label);
  }
}
