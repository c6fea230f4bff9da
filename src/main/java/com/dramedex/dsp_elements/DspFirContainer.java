/*
 * Holds 512 FIR coefficients as doubles, each mapped to a consecutive DSP address starting at
 * dspAddress, and resets them to a unit impulse so the filter passes its input unchanged.
 * Coefficients are converted to the four-byte 5.23 format. sendToDsp streams them in packets of
 * four through the DspControl singleton, getBinary writes six-byte address-value records, and
 * importFromData reads such records back. XML export and import use one coef_N element per
 * coefficient.
 */
package com.dramedex.dsp_elements;

import android.util.Log;

import com.dramedex.DspControl;
import com.dramedex.xml.XmlData;

import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DspFirContainer implements DspElementInterface, Cloneable, Serializable {
    private final static String TAG = "DrameDex_DspElement";
    /**
     * Coefficients per DSP packet; sendToDsp reads indices i+1 to i+3, so the array length must be
     * a multiple of this.
     */
    private final int WORDS_NUM = 4; // 16 bytes

    private double[] firCoefs = new double[512];
    private int dspAddress;

    public DspFirContainer(int dspAddress) {
        this.dspAddress = dspAddress;

        clear();
    }

    public DspFirContainer() {
        this(0);
    }

    @Override
    public DspFirContainer clone() throws CloneNotSupportedException {
        // super.clone copies dspAddress; the array is copied so the clone's coefficients are
        // independent.
        DspFirContainer clone = (DspFirContainer) super.clone();
        clone.firCoefs = firCoefs.clone();

        return clone;
    }

    public boolean equals(Object other) {
        if (!(other instanceof DspFirContainer)) return false;

        DspFirContainer o = (DspFirContainer) other;

        if (this.dspAddress != o.dspAddress) return false;

        for (int i = 0; i < firCoefs.length; i++) {
            if (firCoefs[i] != o.firCoefs[i]) return false;
        }
        return true;
    }

    /**
     * Sets a unit impulse: coefficient 0 is 1 and the rest are 0.
     */
    public void clear() {
        firCoefs[0] = 1;
        for(int i = 1;i<512;i++) {
            firCoefs[i] = 0;
        }
    }

    @Override
    public int getDspAddress() {
        return dspAddress;
    }

    @Override
    public void sendToDsp(boolean isNeedWriteResponse) {
        // Sends nothing, silently, without a BLE connection.
        if (!DspControl.getInstance().isBleConnected()) return;

        // 512 coefficients give 128 packets of 20 bytes, each starting at address dspAddress + i
        // and each requesting a write response.
        for (int i = 0; i < firCoefs.length; i+=WORDS_NUM) {
            // address (2 bytes), word count, reserved byte, then the coefficients
            byte message[] = new byte[2 + 2 + WORDS_NUM*4];
            byte coefBytes[];

            coefBytes = BinaryOperation.int16ToByteArray2(dspAddress + i);
            System.arraycopy(coefBytes, 0, message, 0, 2);
            message[2] = WORDS_NUM;

            coefBytes = BinaryOperation.doubleTo523B(firCoefs[i+0]);
            System.arraycopy(coefBytes, 0, message, 4, 4);

            coefBytes = BinaryOperation.doubleTo523B(firCoefs[i+1]);
            System.arraycopy(coefBytes, 0, message, 4+4, 4);

            coefBytes = BinaryOperation.doubleTo523B(firCoefs[i+2]);
            System.arraycopy(coefBytes, 0, message, 4+4+4, 4);

            coefBytes = BinaryOperation.doubleTo523B(firCoefs[i+3]);
            System.arraycopy(coefBytes, 0, message, 4+4+4+4, 4);

            DspControl.getInstance().sendDataToDsp(message, true);
        }
    }

    @Override
    public byte[] getBinary() {
        // Six bytes per coefficient, 3072 in all: the two-byte address dspAddress + i followed by
        // its four-byte 5.23 value.
        byte message[] = new byte[firCoefs.length*6];
        byte coefBytes[];

        for(int i = 0;i<firCoefs.length;i++) {
            coefBytes = BinaryOperation.int16ToByteArray2(dspAddress + i);
            System.arraycopy(coefBytes, 0, message, i*6, 2);

            coefBytes = BinaryOperation.doubleTo523B(firCoefs[i]);
            System.arraycopy(coefBytes, 0, message, 2 + i*6, 4);
        }
        return message;
    }

    @Override
    public boolean importFromData(byte[] binary) {
        byte coefBytes[];
        short dspAddress;
        double tempFirCoefs[] = new double[firCoefs.length];
        double coef;
        int fillIndex;
        int coefIndex = 0;

        for(int i=0;i<binary.length;i+=6) {
            coefBytes = new byte[2];
            coefBytes[0] = binary[i];
            coefBytes[1] = binary[i+1];
            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.put(coefBytes[0]);
            bb.put(coefBytes[1]);
            bb.flip();
            dspAddress = bb.getShort();

            if ((dspAddress < this.dspAddress) || (dspAddress >= this.dspAddress + firCoefs.length))
                continue; // not this dspAddress of Coef

            coefBytes = Arrays.copyOfRange(binary, i+2, i+2+4); // read 5.23 format
            coef = BinaryOperation.doubleFrom523B(coefBytes);

            fillIndex = dspAddress - this.dspAddress;
            tempFirCoefs[fillIndex] = coef;
            Log.d(TAG, "import FirCoef="+fillIndex+" val="+coef);

            coefIndex ++;

            if(coefIndex ==  firCoefs.length) {
                // all coefficients were successfully imported
                System.arraycopy(tempFirCoefs, 0, firCoefs, 0, firCoefs.length);
                return true;
            }
        }
        return false; // not all coefficients were found
    }

    @Override
    public XmlData toXmlData() {
        XmlData xmlData = new XmlData();

        for(int i=0;i<firCoefs.length;i++) {
            xmlData.addXmlElement("coef_" + Integer.toString(i), firCoefs[i]);
        }

        XmlData wrapData = new XmlData();
        Map<String, String> params = new HashMap<>();
        params.put("DspAddress", Integer.toString(dspAddress));
        wrapData.addXmlElement("DspFirContainer", xmlData, params);

        return wrapData;
    }

    @Override
    public boolean importFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        int importedCounter = 0;
        String tagName = null;
        do {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                tagName = parser.getName();
            }
            if ((parser.getEventType() == XmlPullParser.END_TAG) && (parser.getName().equals("DspFirContainer")))
                break;
            else if (parser.getEventType() == XmlPullParser.END_TAG)
                tagName = null;
            if ((parser.getEventType() == XmlPullParser.TEXT) && (tagName != null)) {
                final String value = parser.getText();
                if ((value == null) || (!tagName.substring(0, 4).equals("coef"))) continue;

                // Skips the four letters of coef and the separator after them.
                final String numString = tagName.substring(4 + 1);
                try {
                    int num = Integer.parseInt(numString);
                    if((num < 0) || (num >= firCoefs.length)) continue;
                    firCoefs[num] = Double.parseDouble(value);
                    importedCounter++;
                } catch (NumberFormatException e) {
                    Log.d(TAG, e.toString());
                }
            }
        }
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT);

        // check import success
        boolean is_result_fine = (importedCounter == firCoefs.length);

        if (!is_result_fine) {
            Log.d(TAG, "DspFirContainer. Import from xml is not success.");
            return false;
        }
        return true;
    }

    @Override
    public String getInfo() {
        String str = "Fir Container!";
        return str;
    }
}
