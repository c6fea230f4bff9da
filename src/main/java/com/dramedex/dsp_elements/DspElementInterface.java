/*
 * Contract shared by DSP elements, covering address, text summary, sending to the device, binary
 * encoding and decoding, and XML export and import; FS holds 48000.
 */
package com.dramedex.dsp_elements;

import com.dramedex.xml.XmlData;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public interface DspElementInterface {
    public final static int FS = 48000;
    int getDspAddress();
    String getInfo();
    void sendToDsp(boolean isNeedWriteResponse);
    byte[] getBinary();
    XmlData toXmlData();
    boolean importFromData(byte[] data);
    boolean importFromXml(XmlPullParser parser)throws XmlPullParserException, IOException;
}
