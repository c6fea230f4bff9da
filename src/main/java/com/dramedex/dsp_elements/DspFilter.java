/*
 * Models one DSP filter as a cascade of two or four second-order biquad sections that share a type
 * and frequency. An order code decides each section's Q factor and which sections are enabled.
 * Setters fan out to every present section, while getters read the shared values back from the
 * first section. The filter is serialized three ways: as a compact command packet sent through the
 * DspControl singleton, as a binary block built from each section's 30-byte image, and as an XML
 * element keyed by the first section's DSP address. Order bounds must be in place before setOrder
 * runs, since it clamps against them.
 */
package com.dramedex.dsp_elements;

import android.util.Log;

import com.dramedex.DspControl;
import com.dramedex.xml.XmlData;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DspFilter implements DspElementInterface, Cloneable, Serializable {
    private final static String TAG = "DrameDex_DspElement";

    /**
     * These are order codes, not the order itself: getInfo reports them as 12, 24 and 48 dB per
     * octave, and setOrder maps them to one, two or four enabled sections.
     */
    public final static byte FILTER_ORDER_2 = 1;
    public final static byte FILTER_ORDER_4 = 2;
    public final static byte FILTER_ORDER_8 = 3;

    /**
     * Sections two and three are either both present or both null: the constructor sets them
     * together, setOrder nulls both if either is missing, and every method tests that pair to
     * choose between the two-section and four-section layouts.
     */
    private DspBiquad biquad0 = null;
    private DspBiquad biquad1 = null;
    private DspBiquad biquad2 = null;
    private DspBiquad biquad3 = null;
    /**
     * Clamp bounds for order; the constructor sets them to FILTER_ORDER_8 and FILTER_ORDER_2, and
     * their setters accept any value without checking.
     */
    private byte maxOrder;
    private byte minOrder;
    private byte order;
    /**
     * Separate from the sections' own enable flags: when false, getAFR returns a flat 1.0 and the
     * DSP packets carry ALLPASS_FILTER in place of the filter type.
     */
    private boolean enabled;

    public DspFilter() {
        // Builds a two-section filter of type NO_FILTER at 100 Hz, with both sections at DSP
        // address 0.
        this(FILTER_ORDER_2, DspBiquad.NO_FILTER, 100, 0, 0);
    }

    public DspFilter(byte order, byte type, int freq, int address0, int address1) {
        // Passing -1 for the last two addresses selects the two-section layout.
        this(order, type, freq, address0, address1, -1, -1);
    }

    // Freq -> hz
    public DspFilter(byte order, byte type, int freq, int address0, int address1, int address2, int address3) {

        // Starting Q for every section; the setOrder call at the end replaces it with the values
        // for the chosen order.
        double qfac = 0.71;

        biquad0 = new DspBiquad(address0, DspBiquad.BIQUAD_ORDER_2, type, freq, qfac, 0, true);
        biquad1 = new DspBiquad(address1, DspBiquad.BIQUAD_ORDER_2, type, freq, qfac, 0, true);

        // Either address being -1 drops both extra sections, so the pair stays all-or-nothing.
        if ((address2 == -1) || (address3 == -1)) {
            biquad2 = null;
            biquad3 = null;
        } else {
            biquad2 = new DspBiquad(address2, DspBiquad.BIQUAD_ORDER_2, type, freq, qfac, 0, true);
            biquad3 = new DspBiquad(address3, DspBiquad.BIQUAD_ORDER_2, type, freq, qfac, 0, true);
        }

        enabled = true;
        // Bounds are set before setOrder because it clamps against them; with both still at their
        // default of 0, any order would be forced to 0.
        setMaxOrder(FILTER_ORDER_8);
        setMinOrder(FILTER_ORDER_2);
        setOrder(order);
    }

    @Override
    public DspFilter clone() throws CloneNotSupportedException {
        // super.clone copies the order fields and the flag; the sections are cloned separately so
        // the copy's biquads can change without touching this filter's.
        DspFilter o = (DspFilter) super.clone();

        o.biquad0 = this.biquad0.clone();
        o.biquad1 = this.biquad1.clone();

        if ((this.biquad2 == null) || (this.biquad3 == null)) {
            o.biquad2 = null;
            o.biquad3 = null;
        } else {
            o.biquad2 = this.biquad2.clone();
            o.biquad3 = this.biquad3.clone();
        }
        return o;
    }

    /**
     * Compares sections, order and bounds but not the enabled flag. A missing pair on this side
     * matches only when the other filter's pair is null as well.
     */
    public boolean equals(Object other) {
        if (!(other instanceof DspFilter)) return false;

        DspFilter o = (DspFilter) other;

        if (!this.biquad0.equals(o.biquad0)) return false;
        if (!this.biquad1.equals(o.biquad1)) return false;

        if (this.order != o.order) return false;

        if (this.maxOrder != o.maxOrder) return false;
        if (this.minOrder != o.minOrder) return false;

        if ((this.biquad2 == null) || (this.biquad3 == null)) {
            if ((this.biquad2 != o.biquad2) || (this.biquad3 != o.biquad3))
                return false;
        } else {
            if (!this.biquad2.equals(o.biquad2)) return false;
            if (!this.biquad3.equals(o.biquad3)) return false;
        }
        return true;
    }

    @Override
    public int getDspAddress() {
        // The filter is identified by its first section's address, which is also the DspAddress
        // written to XML.
        return biquad0.getDspAddress();
    }

    /**
     * Copies each section's settings from connectFilter, then the bounds, then the order, so the
     * order is clamped against the new bounds. setOrder then reassigns Q factors and section
     * enables for that order. The extra sections are copied only when this filter has them.
     */
    public void setFilter(DspFilter connectFilter) {
        this.biquad0.setBiquad(connectFilter.getBiquad(0));
        this.biquad1.setBiquad(connectFilter.getBiquad(1));
        if ((this.biquad2 != null) && (this.biquad3 != null)) {
            this.biquad2.setBiquad(connectFilter.getBiquad(2));
            this.biquad3.setBiquad(connectFilter.getBiquad(3));
        }
        this.setMaxOrder(connectFilter.getMaxOrder());
        this.setMinOrder(connectFilter.getMinOrder());
        this.setOrder(connectFilter.getOrder());
    }

    /**
     * Returns section 0 to 3 by index; indices 2 and 3 give null on a two-section filter, and any
     * other index gives null.
     */
    public DspBiquad getBiquad(int n) {
        switch (n) {
            case 0:
                return biquad0;
            case 1:
                return biquad1;
            case 2:
                return biquad2;
            case 3:
                return biquad3;
            default:
                return null;
        }
    }

    /**
     * Sends to the DSP only on an actual change, as a packet that needs a write response.
     */
    public void setEnabled(boolean enable) {
        if (enabled != enable) {
            enabled = enable;
            sendToDsp(true);
        }
    }

    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Clamps the requested code into [minOrder, maxOrder], then caps it at FILTER_ORDER_4 when the
     * extra sections are missing. For example, setOrder(FILTER_ORDER_8) on a two-section filter
     * with default bounds stays 3 after the bounds and drops to 2. Section 0 then gets Q 0.54 and
     * section 1 gets Q 1.31, both enabled.
     */
    public void setOrder(byte order) {
        this.order = order;

        if (this.order > maxOrder)
            this.order = maxOrder;

        if (this.order < minOrder)
            this.order = minOrder;

        if ((biquad2 == null) || (biquad3 == null)) {
            biquad2 = null;
            biquad3 = null;
            // This cap keeps the FILTER_ORDER_8 case below from reaching the null sections.
            if (this.order > FILTER_ORDER_4)
                this.order = FILTER_ORDER_4;
        }

        setFreq(biquad0.getFreq()); // recalculate biquad parameters

        // Each case sets the Q factor of every section it enables and disables the rest. A code
        // outside 1 to 3 that survives the clamps, possible only through bounds set outside that
        // range, matches no case and leaves Q and enables unchanged.
        switch (this.order) {
            case FILTER_ORDER_2:
                biquad0.setQfac(0.71);
                biquad0.setEnabled(true);
                biquad1.setEnabled(false);
                if (biquad2 != null)
                    biquad2.setEnabled(false);
                if (biquad3 != null)
                    biquad3.setEnabled(false);
                break;
            case FILTER_ORDER_4:
                biquad0.setQfac(0.54);
                biquad1.setQfac(1.31);
                biquad0.setEnabled(true);
                biquad1.setEnabled(true);
                if (biquad2 != null)
                    biquad2.setEnabled(false);
                if (biquad3 != null)
                    biquad3.setEnabled(false);
                break;
            case FILTER_ORDER_8:
                biquad0.setQfac(0.9);
                biquad1.setQfac(2.56);
                biquad2.setQfac(0.51);
                biquad3.setQfac(0.6);
                biquad0.setEnabled(true);
                biquad1.setEnabled(true);
                biquad2.setEnabled(true);
                biquad3.setEnabled(true);
                break;
        }
    }

    public byte getOrder() {
        return order;
    }

    /**
     * Applies the same limits to every present section so the sections keep identical bounds; the
     * Q, volume, type, frequency and percent setters below fan out the same way.
     */
    public void setBorderFreq(int lowFreq, int highFreq) {
        biquad0.setBorderFreq(lowFreq, highFreq);
        biquad1.setBorderFreq(lowFreq, highFreq);
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            biquad2.setBorderFreq(lowFreq, highFreq);
            biquad3.setBorderFreq(lowFreq, highFreq);
        }
    }

    public void setBorderQfac(double lowQfac, double highQfac) {
        biquad0.setBorderQfac(lowQfac, highQfac);
        biquad1.setBorderQfac(lowQfac, highQfac);
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            biquad2.setBorderQfac(lowQfac, highQfac);
            biquad3.setBorderQfac(lowQfac, highQfac);
        }
    }

    public void setBorderDbVolume(double lowVolume, double highVolume) {
        biquad0.setBorderDbVolume(lowVolume, highVolume);
        biquad1.setBorderDbVolume(lowVolume, highVolume);
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            biquad2.setBorderDbVolume(lowVolume, highVolume);
            biquad3.setBorderDbVolume(lowVolume, highVolume);
        }
    }

    public void setMaxOrder(byte maxOrder) {
        this.maxOrder = maxOrder;
    }

    public byte getMaxOrder() {
        return maxOrder;
    }

    public void setMinOrder(byte minOrder) {
        this.minOrder = minOrder;
    }

    public byte getMinOrder() {
        return minOrder;
    }

    public void setTypeFilter(byte filterType) {
        biquad0.setType(filterType);
        biquad1.setType(filterType);
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            biquad2.setType(filterType);
            biquad3.setType(filterType);
        }
    }

    public byte getTypeFilter() {
        // Reads the first section only, relying on the setters keeping all sections alike.
        return biquad0.getType();
    }

    public void setFreq(int freq) {
        biquad0.setFreq(freq);
        biquad1.setFreq(freq);
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            biquad2.setFreq(freq);
            biquad3.setFreq(freq);
        }
    }

    public int getFreq() {
        return biquad0.getFreq();
    }

    public void setFreqPercent(double percent) {
        biquad0.setFreqPercent(percent);
        biquad1.setFreqPercent(percent);
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            biquad2.setFreqPercent(percent);
            biquad3.setFreqPercent(percent);
        }
    }

    public double getFreqPercent() {
        return biquad0.getFreqPercent();
    }

    /**
     * Returns the cascade's amplitude response as the product of each present section's response,
     * so sections at 0.5 and 0.8 for a given frequency give 0.4; a disabled filter is flat at 1.0.
     */
    public double getAFR(double freq) {
        if(!enabled) return 1.0;

        double amp = biquad0.getAFR(freq);
        amp *= biquad1.getAFR(freq);
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            amp *= biquad2.getAFR(freq) * biquad3.getAFR(freq);
        }
        return amp;
    }

    public String getInfo() {
        int dbPerOct = 0;
        switch (order) {
            case FILTER_ORDER_2:
                dbPerOct = 12;
                break;
            case FILTER_ORDER_4:
                dbPerOct = 24;
                break;
            case FILTER_ORDER_8:
                dbPerOct = 48;
                break;
            default:
                dbPerOct = 0;
                break;
        }

        String str = "";
        // For FILTER_ORDER_4 at 1000 Hz this gives "24db/oct; Freq:1000hz"; an unknown code
        // reports 0db/oct.
        str += dbPerOct + "db/oct; Freq:" + getFreq() + "hz";
        return str;
    }

    /**
     * Builds the four-section command. Bytes 0 to 7 hold each section address as low byte then
     * high byte, byte 8 the type (or ALLPASS_FILTER when disabled), byte 9 the order code, and
     * bytes 10 and 11 the frequency low byte first; byte 12 stays 0. An address of 0x1234 becomes
     * 0x34, 0x12, and only the low 16 bits of the frequency are sent.
     */
    private byte[] prepareFilter4() {
        byte message[] = new byte[13];
        byte coefBytes[] = new byte[]{
                (byte) (0x000000FF & biquad0.getDspAddress()), (byte) ((0x0000FF00 & biquad0.getDspAddress()) >> 8),
                (byte) (0x000000FF & biquad1.getDspAddress()), (byte) ((0x0000FF00 & biquad1.getDspAddress()) >> 8),
                (byte) (0x000000FF & biquad2.getDspAddress()), (byte) ((0x0000FF00 & biquad2.getDspAddress()) >> 8),
                (byte) (0x000000FF & biquad3.getDspAddress()), (byte) ((0x0000FF00 & biquad3.getDspAddress()) >> 8),
        };
        System.arraycopy(coefBytes, 0, message, 0, 8);
        message[8] = enabled?getTypeFilter():DspBiquad.ALLPASS_FILTER;
        message[9] = getOrder();
        message[10] = (byte) (0x000000FF & getFreq());
        message[11] = (byte) ((0x0000FF00 & getFreq()) >> 8);
        return message;
    }

    /**
     * Same layout for two sections in 8 bytes: addresses in bytes 0 to 3, then type, order and the
     * two frequency bytes, with no spare byte.
     */
    private byte[] prepareFilter2() {
        byte message[] = new byte[8];
        byte coefBytes[] = new byte[]{
                (byte) (0x000000FF & biquad0.getDspAddress()), (byte) ((0x0000FF00 & biquad0.getDspAddress()) >> 8),
                (byte) (0x000000FF & biquad1.getDspAddress()), (byte) ((0x0000FF00 & biquad1.getDspAddress()) >> 8),
        };
        System.arraycopy(coefBytes, 0, message, 0, 4);
        message[4] = enabled?getTypeFilter():DspBiquad.ALLPASS_FILTER;
        message[5] = getOrder();
        message[6] = (byte) (0x000000FF & getFreq());
        message[7] = (byte) ((0x0000FF00 & getFreq()) >> 8);
        return message;
    }

    @Override
    public void sendToDsp(boolean isNeedWriteResponse) {
        final byte message[];

        if ((biquad2 == null) || (biquad3 == null)) {
            message = prepareFilter2();
        } else {
            message = prepareFilter4();
        }
        DspControl.getInstance().sendDataToDsp(message, isNeedWriteResponse);
    }

    @Override
    public byte[] getBinary() {
        // Concatenates each section's first 30 bytes: 60 bytes for two sections, or 120 with
        // sections two and three at offsets 60 and 90. Each section's image must be at least 30
        // bytes or the copy throws.
        byte data[] = new byte[30 * 2];
        byte dataBiquad[];

        dataBiquad = biquad0.getBinary();
        System.arraycopy(dataBiquad, 0, data, 0, 30);

        dataBiquad = biquad1.getBinary();
        System.arraycopy(dataBiquad, 0, data, 30, 30);

        if ((biquad2 == null) || (biquad3 == null)) {
            return data;
        } else {
            byte data2[] = new byte[30 * 4];
            System.arraycopy(data, 0, data2, 0, 30 * 2);

            dataBiquad = biquad2.getBinary();
            System.arraycopy(dataBiquad, 0, data2, 30 * 2, 30);

            dataBiquad = biquad3.getBinary();
            System.arraycopy(dataBiquad, 0, data2, 30 * 3, 30);
            return data2;
        }
    }

    /**
     * Every biquad reads from the same buffer. The order then follows the biquads that came back
     * enabled, still clamped to the current bounds. An early false leaves the biquads already
     * read overwritten.
     */
    @Override
    public boolean importFromData(byte[] binary) {
        if (!biquad0.importFromData(binary)) return false;
        if (!biquad1.importFromData(binary)) return false;
        if ((biquad2 == null) || (biquad3 == null)) {
            biquad2 = null;
            biquad3 = null;
            // A two-section filter can only reach FILTER_ORDER_4, chosen when section 1 came back
            // enabled.
            setOrder(biquad1.getEnabled() ? FILTER_ORDER_4 : FILTER_ORDER_2);
        } else {
            if (!biquad2.importFromData(binary)) return false;
            if (!biquad3.importFromData(binary)) return false;
            // Section 2 enabled gives FILTER_ORDER_8, else section 1 enabled gives FILTER_ORDER_4,
            // else FILTER_ORDER_2; section 3's flag is not consulted. setOrder then sets the Q
            // factors and enables for that code.
            setOrder(biquad2.getEnabled() ? FILTER_ORDER_8 : biquad1.getEnabled() ? FILTER_ORDER_4 : FILTER_ORDER_2);
        }
        Log.d(TAG, "import filter with order=" + order);
        return true;
    }

    @Override
    public XmlData toXmlData() {
        // Writes the bounds before Order, so importFromXml, which applies elements as they arrive,
        // clamps the order against the imported bounds.
        XmlData data = new XmlData();
        data.addXmlElement("MaxOrder", maxOrder);
        data.addXmlElement("MinOrder", minOrder);
        data.addXmlElement("Order", order);
        data.addXmlData(biquad0.toXmlData());
        data.addXmlData(biquad1.toXmlData());
        if ((biquad2 == null) || (biquad3 == null)) {

        } else {
            data.addXmlData(biquad2.toXmlData());
            data.addXmlData(biquad3.toXmlData());
        }

        // Wraps everything in a DspFilter element whose DspAddress attribute is the first
        // section's address.
        XmlData wrapData = new XmlData();
        final int dspAddress = biquad0.getDspAddress();
        Map<String, String> params = new HashMap<>();
        params.put("DspAddress", Integer.toString(dspAddress));
        wrapData.addXmlElement("DspFilter", data, params);

        return wrapData;
    }

    @Override
    public boolean importFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        int importedCounter = 0;
        int dspAddress;
        String tagName = null;
        do {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                tagName = parser.getName();
                if (parser.getName().equals("DspBiquad")) {
                    String dspValue = parser.getAttributeValue(null, "DspAddress");
                    // In a do-while, continue jumps to the loop condition, so the parser still
                    // advances on the next pass.
                    if (dspValue == null) continue;
                    dspAddress = Integer.parseInt(dspValue);
                    if (biquad0.getDspAddress() == dspAddress)
                        if (biquad0.importFromXml(parser)) importedCounter++;
                    if (biquad1.getDspAddress() == dspAddress)
                        if (biquad1.importFromXml(parser)) importedCounter++;
                    if ((biquad2 != null) && (biquad3 != null)) {
                        if (biquad2.getDspAddress() == dspAddress)
                            if (biquad2.importFromXml(parser)) importedCounter++;
                        if (biquad3.getDspAddress() == dspAddress)
                            if (biquad3.importFromXml(parser)) importedCounter++;
                    }
                }
            }
            // Runs after any section import, on whichever event that import left current. Clearing
            // tagName on other end tags keeps whitespace between elements from being read as a
            // value.
            if ((parser.getEventType() == XmlPullParser.END_TAG) && (parser.getName().equals("DspFilter")))
                break;
            else if (parser.getEventType() == XmlPullParser.END_TAG)
                tagName = null;
            if ((parser.getEventType() == XmlPullParser.TEXT) && (tagName != null)) {
                final String value = parser.getText();
                if (value != null) {
                    if (tagName.equals("MaxOrder")) {
                        setMaxOrder(Byte.parseByte(value));
                        importedCounter++;
                    }
                    if (tagName.equals("MinOrder")) {
                        setMinOrder(Byte.parseByte(value));
                        importedCounter++;
                    }
                    if (tagName.equals("Order")) {
                        // Applied as soon as it is read, so bounds that arrive later do not
                        // re-clamp it.
                        setOrder(Byte.parseByte(value));
                        importedCounter++;
                    }
                }
            }
        }
        while (parser.getEventType() != XmlPullParser.END_DOCUMENT);

        // check import success
        boolean is_result_fine;
        // Expects the three order elements plus one import per section: 5 for two sections, 7 for
        // four. Every successful import counts, so a repeated element counts again toward the
        // total.
        if ((biquad2 == null) || (biquad3 == null)) {
            is_result_fine = (importedCounter == 5);
        } else {
            is_result_fine = (importedCounter == 7);
        }

        if (!is_result_fine) {
            Log.d(TAG, "DspFilter=" + Integer.toString(getDspAddress()) + ". Import from xml is not success.");
            return false;
        }
        Log.d(TAG, getInfo());
        return true;
    }
}
