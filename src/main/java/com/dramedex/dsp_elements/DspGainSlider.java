/*
 * Holds one gain value in dB for a DSP address, kept inside a minDb..maxDb range, and converts it
 * to and from two forms. For the device, getBinary turns dB into a linear amplitude and packs a
 * 6-byte record, and importFromData finds this address in a run of such records and converts the
 * amplitude back. For storage, toXmlData and importFromXml write and read the value together with
 * its borders. setDb is the one path that clamps, and both the constructor and the XML import go
 * through it, so the borders must be set before the value.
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
 * Gain slider for dsp control.
 * Default range of db is from -40 to 0. It has values and range border to manage and contains manage functions.
 */
public class DspGainSlider implements DspElementInterface, Cloneable, Serializable {

    private static final String TAG = "DrameDex_DspElement";

    private int dspAddress;
    /**
     * Current gain in dB; setDb keeps it inside minDb..maxDb, but setDbBorder changes the range
     * without touching it.
     */
    private double db; //current
    private double minDb;
    private double maxDb;

    public DspGainSlider() {
        this(0, 0.0, -40, 0);
    }

    public DspGainSlider(int dspAddress, double db) {
        this(dspAddress, db, -40, 0);
    }

    public DspGainSlider(int dspAddress, double db, double minDb, double maxDb) {
        this.dspAddress = dspAddress;

        this.minDb = minDb;
        this.maxDb = maxDb;

        // The borders are assigned first so that setDb clamps the start value against them; for
        // example, db 5 with the default borders becomes 0.
        setDb(db);
    }

    @Override
    public DspGainSlider clone() throws CloneNotSupportedException  {
        // All fields are primitives, so the shallow copy from super.clone shares nothing with the
        // original.
        DspGainSlider clone = (DspGainSlider) super.clone();
        return clone;
    }

    /**
     * Realization of comparison by value.
     * 1. Compares values only with accuracy 0.02.
     * 2. Border comparison not to realize.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof DspGainSlider) {
            DspGainSlider other = (DspGainSlider)o;

            return dspAddress == other.dspAddress
                    && isDoubleEqual(db, other.db);
        }

        return false;
    }

    private boolean isDoubleEqual(double d1, double d2) {
        // The 0.02f literal is a float widened to double, so the tolerance is just under 0.02;
        // -20.0 and -20.015 compare equal, while -20.0 and -20.03 do not.
        return (Math.abs(d1 - d2) < 0.02f);
    }

    /**
     * =========== Dsp address ========================================================
     */
    public int getDspAddress() {
        return dspAddress;
    }

    /**
     * ============ Slider parameters ========================================================
     */
    public void setDb(double db) {
        this.db = db;

        // Manage border.
        if(this.db > this.maxDb) {
            this.db = this.maxDb;
        }

        if(this.db < this.minDb) {
            this.db = this.minDb;
        }
    }

    public double getDb() {
        return db;
    }

    /**
     * ============ Db range border ========================================================
     */
    public void setDbBorder(double minDb, double maxDb) {
        // Only the range changes; the current db is not re-clamped, so it can sit outside the new
        // borders until the next setDb.
        this.minDb = minDb;
        this.maxDb = maxDb;
    }

    public double getMinDb() {
        return minDb;
    }

    public double getMaxDb() {
        return maxDb;
    }

    public void setPercent(double percent) {
        // Clamps percent to 0..1 and maps it linearly; with borders -40 and 0, 0.5 gives -20 dB.
        // The result is already in range, so db is written directly.
        percent = percent > 1.0 ? 1.0 : percent;
        percent = percent < 0 ? 0 : percent;

        db = minDb + (maxDb - minDb) * percent;
    }

    public double getPercent() {
        // Inverse of setPercent: -10 dB in -40..0 gives 30 / 40 = 0.75. Equal borders divide by
        // zero and give NaN or an infinity.
        return (db - minDb) / (maxDb - minDb);
    }

    /**
     * =========== Binary export / import operations =========================================
     */
    private double dbToAmpl(double db) {
        // Converts dB to a linear amplitude: 0 dB gives 1.0, -20 dB gives 0.1 and -40 dB gives
        // 0.01.
        return Math.pow(10, db / 20);
    }

    private double amplToDb(double ampl) {
        // Inverse of dbToAmpl; an amplitude of 0 gives negative infinity, which setDb then clamps
        // up to minDb.
        return 20 * Math.log10(ampl);
    }

    /**
     * =========== Interface ===========================================================
     */
    public String getInfo() {
        // String.format uses the default locale, so the decimal separator may be a comma, as in
        // "-20,0dB".
        return String.format("%.1fdB", db);
    }

    public void sendToDsp(boolean isNeedWriteResponse) {
        DspControl.getInstance().sendDataToDsp(getBinary(), isNeedWriteResponse);
    }

    public byte[] getBinary() {
        double ampl = dbToAmpl(db);

        // Record layout: two address bytes, then four bytes of the amplitude as made by
        // doubleTo523B.
        byte[] data = new byte[6];

        System.arraycopy(BinaryOperation.int16ToByteArray2(dspAddress), 0, data, 0, 2);
        System.arraycopy(BinaryOperation.doubleTo523B(ampl), 0, data, 2, 4);

        return data;
    }

    public boolean importFromData(byte[] data) {
        int pointer = 0;

        // Walks the data as back-to-back 6-byte records and stops at the first one addressed here.
        // A trailing partial record makes the indexing throw ArrayIndexOutOfBoundsException.
        while(pointer < data.length) {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.put(data[pointer]);
            buffer.put(data[pointer + 1]);
            ((Buffer) buffer).flip();

            // getShort reads the two bytes big-endian and signed, so only addresses 0 to 0x7FFF
            // can ever match.
            if(buffer.getShort() == dspAddress) {
                double ampl = BinaryOperation.doubleFrom523B(Arrays.copyOfRange(data, pointer + 2, pointer + 6));

                double oldDb = getDb();
                double newDb = amplToDb(ampl);
                // The new value goes through setDb, so an amplitude outside the range is clamped
                // to the current borders.
                setDb(newDb);

                Log.d(TAG, "import gain: prev=" + oldDb + "new=" + newDb);

                return true;
            }

            pointer += 6;
        }

        return false;
    }

    public XmlData toXmlData() {
        XmlData data = new XmlData();

        // Borders are written before DbValue because importFromXml applies children in document
        // order, so setDb then clamps against the imported borders.
        data.addXmlElement("MaxDb", maxDb);
        data.addXmlElement("MinDb", minDb);
        data.addXmlElement("DbValue", db);

        XmlData result = new XmlData();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("DspAddress", Integer.toString(dspAddress));

        result.addXmlElement("DspGainSlider", data, attributes);

        return result;
    }

    public boolean importFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tagName = null;
        // Counts accepted child values; all three must be seen for the import to succeed.
        int importSuccess = 0;

        // Starts from the parser's current position and reads until this element's own end tag or
        // the end of the document. The DspAddress attribute is not read, so the address stays as
        // constructed.
        while (true) {
            xpp.next();

            if(xpp.getEventType() == XmlPullParser.START_TAG) {
                tagName = xpp.getName();
            }

            if(xpp.getEventType() == XmlPullParser.END_TAG) {
                if(xpp.getName().equals("DspGainSlider")) {
                    break;
                }
                else {
                    // Clearing tagName on any other end tag keeps whitespace between child
                    // elements from being parsed as a value.
                    tagName = null;
                }
            }

            if(xpp.getEventType() == XmlPullParser.TEXT && tagName != null) {
                String str = xpp.getText();
                // An empty element produces no text event, so it is not counted. Non-numeric text
                // makes parseDouble throw NumberFormatException out of this method.
                if(str != null) {
                    if(tagName.equals("MaxDb")) {
                        maxDb = Double.parseDouble(str);
                        ++importSuccess;
                    }

                    if(tagName.equals("MinDb")) {
                        minDb = Double.parseDouble(str);
                        ++importSuccess;
                    }

                    if(tagName.equals("DbValue")) {
                        setDb(Double.parseDouble(str));
                        ++importSuccess;
                    }
                }
            }

            if(xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        // A tag that appears twice is counted twice, so three hits do not prove that each of the
        // three values was present.
        if(importSuccess != 3) {
            Log.d(TAG, "DspGainSlider=" + Integer.toString(getDspAddress()) + ". Import from xml is not success. " );
            return false;
        }
        else {
            Log.d(TAG, getInfo());
            return true;
        }
    }
}
