/*
 * Holds an on/off state for a DSP address and turns it into raw values taken from the configured
 * onValueHex and offValueHex. In check type, getBinary sends one 6-byte record with the value for
 * the current state. In multiplex type it sends two records, to dspAddress and dspAddress + 1, and
 * the two values swap places when the state changes. importFromData reads the value at dspAddress
 * back into the state, and toXmlData and importFromXml store and restore the type, both values and
 * the state.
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
 * Switch for dsp control.
 * Check type writes one value, multiplex type writes the on and off values to two neighbouring addresses.
 */
public class DspSwitch implements DspElementInterface, Cloneable, Serializable {

    private static final String TAG = "DrameDex_DspElement";

    public static final byte SWITCH_CHECK_TYPE = 1;
    /**
     * Any type other than these two makes getBinary return null.
     */
    public static final byte SWITCH_MULTIPLEX_TYPE = 2;

    private int dspAddress;
    private byte type;

    /**
     * Raw value sent at dspAddress for the on state, and the only value importFromData accepts as
     * on.
     */
    private int onValueHex;
    private int offValueHex;

    private boolean on;

    public DspSwitch() {
        this(0, SWITCH_CHECK_TYPE, 0x800000, 0x000000, false);
    }

    public DspSwitch(int dspAddress, byte type, int onValueHex, int offValueHex, boolean on) {
        this.dspAddress = dspAddress;
        this.type = type;
        this.onValueHex = onValueHex;
        this.offValueHex = offValueHex;
        this.on = on;
    }

    @Override
    public DspSwitch clone() throws CloneNotSupportedException  {
        // All fields are primitives, so the shallow copy is independent of the original.
        DspSwitch clone = (DspSwitch) super.clone();
        return clone;
    }

    /**
     * Realization of comparison by value.
     */
    @Override
    public boolean equals(Object o) {
        if(o instanceof DspSwitch) {
            DspSwitch other = (DspSwitch) o;

            return dspAddress == other.dspAddress
                    && type == other.type
                    && onValueHex == other.onValueHex
                    && offValueHex == other.offValueHex
                    && on == other.on;
        }

        return false;
    }

    /**
     * =========== Dsp address ========================================================
     */
    public int getDspAddress() {
        return dspAddress;
    }

    public void setOn(boolean on) {
        this.on = on;
    }

    public boolean getOn() {
        return on;
    }

    /**
     * =========== Interface ===========================================================
     */
    public String getInfo() {
        return "switch=" + Boolean.toString(on);
    }

    public void sendToDsp(boolean isNeedWriteResponse) {
        DspControl.getInstance().sendDataToDsp(getBinary(), isNeedWriteResponse);
    }

    public byte[] getBinary() {
        int onData;
        int offData;

        // onData goes to dspAddress and offData to dspAddress + 1. With on 0x800000 and off 0,
        // switching on sends 0x800000 to the first address and 0 to the second, and switching off
        // sends 0 to the first and 0x800000 to the second.
        onData = on ? onValueHex : offValueHex;
        offData = on ? offValueHex : onValueHex;

        switch (type) {
            case SWITCH_CHECK_TYPE:
                byte[] checkData;

                checkData = new byte[6];
                System.arraycopy(BinaryOperation.int16ToByteArray2(dspAddress), 0, checkData, 0, 2);
                // Check type uses only onData, so it writes just the value for the current state.
                System.arraycopy(BinaryOperation.int32ToByteArray4(onData), 0, checkData, 2, 4);

                return checkData;

            case SWITCH_MULTIPLEX_TYPE:
                byte[] multiplexData;

                multiplexData = new byte[12];
                System.arraycopy(BinaryOperation.int16ToByteArray2(dspAddress), 0, multiplexData, 0, 2);
                System.arraycopy(BinaryOperation.int32ToByteArray4(onData), 0, multiplexData, 2, 4);

                // The second record's address is derived as dspAddress + 1, not stored.
                System.arraycopy(BinaryOperation.int16ToByteArray2(dspAddress + 1), 0, multiplexData, 6, 2);
                System.arraycopy(BinaryOperation.int32ToByteArray4(offData), 0, multiplexData, 8, 4);

                return multiplexData;

            default:
                // For an unknown type null is returned, and sendToDsp passes it on as is.
                return null;
        }
    }

    public boolean importFromData(byte[] data) {
        int pointer = 0;
        // Walks back-to-back 6-byte records; a trailing partial record makes the indexing throw
        // ArrayIndexOutOfBoundsException, and getShort limits matches to addresses 0 to 0x7FFF. In
        // multiplex type only the record at dspAddress is read.
        while(pointer < data.length) {
            ByteBuffer buffer = ByteBuffer.allocate(2);
            buffer.put(data[pointer]);
            buffer.put(data[pointer + 1]);
            ((Buffer) buffer).flip();

            if(buffer.getShort() == dspAddress) {
                int value = BinaryOperation.int32From523B(Arrays.copyOfRange(data, pointer + 2, pointer + 6));

                boolean oldOn = getOn();
                // Only an exact match with onValueHex means on; offValueHex or any other value
                // sets the switch off.
                boolean newOn = (value == onValueHex ? true : false);
                setOn(newOn);

                // The previous state is logged as the raw value it maps to, so both sides print as
                // hex.
                Log.d(TAG, "import switch: prev=" + Integer.toHexString(oldOn ? onValueHex : offValueHex) + " new=" + Integer.toHexString(value));

                return true;
            }

            pointer += 6;
        }

        return false;
    }

    public XmlData toXmlData() {
        XmlData data = new XmlData();

        data.addXmlElement("Type", type);
        data.addXmlElement("OnValueHex", onValueHex);
        data.addXmlElement("OffValueHex", offValueHex);
        data.addXmlElement("Value", on);

        XmlData result = new XmlData();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("DspAddress", Integer.toString(dspAddress));

        result.addXmlElement("DspSwitch", data, attributes);

        return result;
    }

    public boolean importFromXml(XmlPullParser xpp) throws XmlPullParserException, IOException {
        String tagName = null;
        // Counts accepted child values, and all four are needed. A repeated tag counts again, so
        // four hits do not prove that each value was present.
        int importSuccess = 0;

        // Reads from the parser's current position to the DspSwitch end tag or the end of the
        // document; the DspAddress attribute is not read back.
        while (true) {
            xpp.next();

            if(xpp.getEventType() == XmlPullParser.START_TAG) {
                tagName = xpp.getName();
            }

            if(xpp.getEventType() == XmlPullParser.END_TAG) {
                if(xpp.getName().equals("DspSwitch")) {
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
                    if(tagName.equals("Type")) {
                        // Text that does not parse as a byte or an int makes parseByte or parseInt
                        // throw NumberFormatException.
                        type = Byte.parseByte(str);
                        ++importSuccess;
                    }

                    if(tagName.equals("OnValueHex")) {
                        onValueHex = Integer.parseInt(str);
                        ++importSuccess;
                    }

                    if(tagName.equals("OffValueHex")) {
                        offValueHex = Integer.parseInt(str);
                        ++importSuccess;
                    }

                    if(tagName.equals("Value")) {
                        // Only the exact text "true" turns the switch on; "TRUE", "1" or anything
                        // else leaves it off.
                        setOn(str.equals("true") ? true : false);
                        ++importSuccess;
                    }
                }
            }

            if(xpp.getEventType() == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }

        if(importSuccess != 4) {
            Log.d(TAG, "DspSwitch=" + Integer.toString(getDspAddress()) + ". Import from xml is not success. " );
            return false;
        }
        else {
            Log.d(TAG, getInfo());
            return true;
        }
    }
}
