/*
 * Holds a slider position as a whole percent for one DSP address, optionally mirrored to a second
 * address. getBinary maps the percent linearly into the raw minValue..maxValue range and packs one
 * 6-byte record, or two when dspAddress1 is set, both carrying the same value. importFromData maps
 * a raw value read at dspAddress back to a percent. toXmlData and importFromXml store and restore
 * the raw borders and the percent.
 */
package com.dramedex.dsp_elements;

import android.util.Log;

import com.dramedex.DspControl;
import com.dramedex.xml.XmlData;

import java.io.IOException;
import java.io.Serializable;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Slider for dsp control.
 */
public class DspSlider implements DspElementInterface, Cloneable, Serializable {

    private static final String TAG = "DrameDex_DspElement";
    /**
     * Marker in dspAddress1 meaning that no second record is sent.
     */
    private static final int ADDRESS_NOT_USED = -1;

    private int dspAddress;
    /**
     * Second address that receives a copy of the value; ADDRESS_NOT_USED turns it off.
     */
    private int dspAddress1;
    private int maxValue;
    private int minValue;
    /**
     * Position in percent, kept in 0..100 by setPercent; the constructors store it without
     * clamping.
     */
    private int percent;

    public DspSlider() {
        this(0, ADDRESS_NOT_USED, 0x800000, 0x000000, 0);
    }

    public DspSlider(int dspAddress, int maxValue, int minValue, int percent) {
        this(dspAddress, ADDRESS_NOT_USED, maxValue, minValue, percent);
    }

    public DspSlider(int dspAddress, int dspAddress1, int maxValue, int minValue, int percent) {
        this.dspAddress = dspAddress;
        this.dspAddress1 = dspAddress1;

        this.maxValue = maxValue;
        this.minValue = minValue;
        this.percent = percent;
    }

    @Override
    public DspSlider clone() throws CloneNotSupportedException  {
        // All fields are primitives, so the shallow copy is independent of the original.
        DspSlider clone = (DspSlider) super.clone();
        return clone;
    }

    /**
     * Realization of comparison by value, including addresses and borders.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof DspSlider) {
            DspSlider other = (DspSlider) o;

            return dspAddress == other.dspAddress
                    && dspAddress1 == other.dspAddress1
                    && maxValue == other.maxValue
                    && minValue == other.minValue
                    && percent == other.percent;
        }

        return false;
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
    public void setPercent(int percent) {
        this.percent = percent;

        // Manage border.
        if(this.percent > 100) {
            this.percent = 100;
        }

        if(this.percent < 0) {
            this.percent = 0;
        }
    }

    public int getPercent() {
        return percent;
    }

    /**
     * =========== Interface ===========================================================
     */
    public String getInfo() {
        return Integer.toString(percent) + "%";
    }

    public void sendToDsp(boolean isNeedWriteResponse) {
        DspControl.getInstance().sendDataToDsp(getBinary(), isNeedWriteResponse);
    }

    public byte[] getBinary() {
        int currValue;

        // value = percent / 100 * (maxV - minV) + minV.
        currValue = (int)(((double)(maxValue - minValue) * percent / 100.0) + minValue);

        // With borders 0..0x800000 (8388608), 25 percent gives 2097152 from the formula above; the
        // cast truncates toward zero.
        byte[] data = new byte[6];

        System.arraycopy(BinaryOperation.int16ToByteArray2(dspAddress), 0, data, 0, 2);
        // Four bytes of the raw int from int32ToByteArray4 follow the two address bytes.
        System.arraycopy(BinaryOperation.int32ToByteArray4(currValue), 0, data, 2, 4);

        if(dspAddress1 == ADDRESS_NOT_USED) {
            return data;
        }
        else {
            byte[] newData = new byte[12];

            System.arraycopy(data, 0, newData, 0, 6);
            // The second record is copied whole from the first and only then has its address bytes
            // replaced, so both addresses receive the same value. Copying after the address write
            // would overwrite dspAddress1.
            System.arraycopy(data, 0, newData, 6, 6);
            System.arraycopy(BinaryOperation.int16ToByteArray2(dspAddress1), 0, newData, 6, 2);

            return newData;
        }
    }

    public boolean importFromData(byte[] data) {
        int pointer = 0;

        // Walks back-to-back 6-byte records; a trailing partial record makes the indexing throw
        // ArrayIndexOutOfBoundsException. Only dspAddress is matched, never dspAddress1, and
        // getShort limits matches to addresses 0 to 0x7FFF.
        while(pointer < data.length) {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.put(data[pointer]);
            buffer.put(data[pointer + 1]);
            ((Buffer) buffer).flip();

            if(buffer.getShort() == dspAddress) {
                int value = 0;
                // Builds the value big-endian from four unsigned bytes: 00 20 00 00 gives 0x200000
                // (2097152).
                for(int i = 0; i < 4; ++i) {
                    value = (value << 8) + (data[pointer + 2 + i] & 0xFF);
                }

                int oldPercent = getPercent();
                // Inverse of getBinary, rounded: 4194304 in 0..0x800000 gives 50. Equal borders
                // make the division infinite or NaN. The cast then gives Integer.MAX_VALUE,
                // Integer.MIN_VALUE or 0 before setPercent clamps.
                int newPercent = (int)Math.rint(100 * ((double)(value - minValue) / (maxValue - minValue)));
                setPercent(newPercent);

                Log.d(TAG, "import slider: prev=" + oldPercent + " new=" + newPercent);

                return true;
            }

            pointer += 6;
        }

        return false;
    }

    public XmlData toXmlData() {
        XmlData data = new XmlData();

        data.addXmlElement("MaxValue", maxValue);
        data.addXmlElement("MinValue", minValue);
        data.addXmlElement("PercentValue", percent);

        XmlData result = new XmlData();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("DspAddress", Integer.toString(dspAddress));
        // DspAddress1 is written even when it is ADDRESS_NOT_USED, as -1.
        attributes.put("DspAddress1", Integer.toString(dspAddress1));

        result.addXmlElement("DspSlider", data, attributes);

        return result;
    }

    public boolean importFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tagName = null;
        // Counts accepted child values, and all three are needed. A repeated tag is counted again,
        // so three hits do not prove that each value was present.
        int importSuccess = 0;

        // Reads from the parser's current position to the DspSlider end tag or the end of the
        // document; neither address attribute is read back.
        while (true) {
            xpp.next();

            if(xpp.getEventType() == XmlPullParser.START_TAG) {
                tagName = xpp.getName();
            }

            if(xpp.getEventType() == XmlPullParser.END_TAG) {
                if(xpp.getName().equals("DspSlider")) {
                    break;
                }
                else {
                    // Clearing tagName on other end tags keeps whitespace between children from
                    // being parsed as a value.
                    tagName = null;
                }
            }

            if(xpp.getEventType() == XmlPullParser.TEXT && tagName != null) {
                String str = xpp.getText();
                if(str != null) {
                    if(tagName.equals("MaxValue")) {
                        // MaxValue and MinValue are plain assignments, while PercentValue goes
                        // through setPercent and is clamped to 0..100 whatever the order.
                        // Non-integer text makes parseInt throw NumberFormatException.
                        maxValue = Integer.parseInt(str);
                        ++importSuccess;
                    }

                    if(tagName.equals("MinValue")) {
                        minValue = Integer.parseInt(str);
                        ++importSuccess;
                    }

                    if(tagName.equals("PercentValue")) {
                        setPercent(Integer.parseInt(str));
                        ++importSuccess;
                    }
                }
            }

            if(xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        if(importSuccess != 3) {
            Log.d(TAG, "DspSlider=" + Integer.toString(getDspAddress()) + ". Import from xml is not success. " );
            return false;
        }
        else {
            Log.d(TAG, getInfo());
            return true;
        }
    }
}
