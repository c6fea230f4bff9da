/*
 * Holds a tone frequency in Hz for one DSP address. getBinary scales the frequency to a fraction
 * of 24000 and packs a 6-byte record, and importFromData finds this address in a run of records
 * and scales the value back through setFreq. toXmlData stores the address and frequency as
 * attributes of one element, and importFromXml reads the frequency back from the parser's current
 * start tag.
 */
package com.dramedex.dsp_elements;

import android.util.Log;

import com.dramedex.DspControl;
import com.dramedex.xml.XmlData;

import java.io.IOException;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Generator for dsp control.
 */
public class DspGenerator implements DspElementInterface, Cloneable, Serializable {

    private static final String TAG = "DrameDex_DspElement";

    private int dspAddress;
    private double freq;

    public DspGenerator() {
        this(0, 0);
    }

    public DspGenerator(int dspAddress, double freq) {
        this.dspAddress = dspAddress;
        // The constructor stores freq without going through setFreq, so the default of 0 stays
        // below the 20 Hz floor.
        this.freq = freq;
    }

    @Override
    public DspGenerator clone() throws CloneNotSupportedException  {
        // Both fields are primitives, so the shallow copy is independent of the original.
        DspGenerator clone = (DspGenerator) super.clone();
        return clone;
    }

    @Override
    public boolean equals(Object o) {
        if(o instanceof DspGenerator) {
            DspGenerator other = (DspGenerator) o;

            return dspAddress == other.dspAddress
                    && isDoubleEqual(freq, other.freq);
        }

        return false;
    }

    private boolean isDoubleEqual(double d1, double d2) {
        // The tolerance is just under 0.02 Hz, since 0.02f is a float widened to double.
        return (Math.abs(d1 - d2) < 0.02f);
    }

    /**
     * =========== Dsp address ========================================================
     */
    public int getDspAddress() {
        return dspAddress;
    }

    /**
     * ============ Generator ========================================================
     */
    public void setFreq(double freq) {
        this.freq = freq;

        // Only a lower floor is kept: 5 becomes 20, and no upper limit is applied.
        if(this.freq < 20) {
            this.freq = 20;
        }
    }

    public double getFreq() {
        return freq;
    }

    /**
     * =========== Interface ===========================================================
     */
    public String getInfo() {
        return "Generator freq=" + Double.toString(freq);
    }

    public void sendToDsp(boolean isNeedWriteResponse) {
        DspControl.getInstance().sendDataToDsp(getBinary(), isNeedWriteResponse);
    }

    public byte[] getBinary() {
        // Normalized frequency = freq / (sample frequency / 2) = freq / (48000 / 2).
        double normalizedFreq = freq / 24000.0;

        // Record layout: two address bytes, then four bytes from doubleTo523B; 1000 Hz goes in as
        // 1000 / 24000, about 0.0417.
        byte[] data = new byte[6];

        System.arraycopy(BinaryOperation.int16ToByteArray2(dspAddress), 0, data, 0, 2);
        System.arraycopy(BinaryOperation.doubleTo523B(normalizedFreq), 0, data, 2, 4);

        return data;
    }

    public boolean importFromData(byte[] data) {
        int pointer = 0;

        // Walks the same back-to-back 6-byte records that getBinary writes. The data must hold
        // whole records, and getShort matches only addresses 0 to 0x7FFF.
        while(pointer < data.length) {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.put(data[pointer]);
            buffer.put(data[pointer + 1]);
            ((Buffer) buffer).flip();

            if(buffer.getShort() == dspAddress) {
                double normalizedFreq = BinaryOperation.doubleFrom523B(Arrays.copyOfRange(data, pointer + 2, pointer + 6));

                // Scales back to Hz, so 0.5 gives 12000; through setFreq, anything under 20 Hz is
                // raised to 20.
                setFreq(normalizedFreq * 24000.0);
                Log.d(TAG, "import generator: freq=" + freq);

                return true;
            }

            pointer += 6;
        }

        return false;
    }

    public XmlData toXmlData() {
        Map<String, String> attributes = new HashMap<>();

        attributes.put("DspAddress", Integer.toString(dspAddress));
        attributes.put("FreqValue", Double.toString(freq));

        XmlData data = new XmlData();
        // Null content makes this an element with attributes only, so there are no child elements
        // for importFromXml to walk.
        data.addXmlElement("DspGenerator", null, attributes);

        return data;
    }

    public boolean importFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException {
        // Reads from the current event without advancing the parser, so the caller must have it on
        // the DspGenerator start tag. DspAddress is not read back, and non-numeric text makes
        // parseDouble throw NumberFormatException.
        String freqText = xpp.getAttributeValue(null, "FreqValue");
        if(freqText != null) {
            setFreq(Double.parseDouble(freqText));
        } else {
            Log.d(TAG, "DspGenerator=" + Integer.toString(getDspAddress()) + ". Import from xml is not success. " );
            return false;
        }

        Log.d(TAG, getInfo());
        return true;
    }
}
