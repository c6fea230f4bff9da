/*
 * Holds the four settings of a dynamic bass element (threshold, time constant, boost and
 * frequency), each clamped to min/max limits stored in the object, and turns them into device data
 * in several forms. Plain setters clamp, while the percent setters map a 0..1 fraction onto the
 * range: linearly for three settings and logarithmically for frequency. sendToDsp packs raw values
 * into a 14-byte message. getBinary builds address/value records from derived values plus a
 * lowpass biquad, and importFromData inverts those formulas. toXmlData and importFromXml save and
 * restore both the limits and the values.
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

public class DspDynamicBass implements DspElementInterface, Cloneable,Serializable {
    private final static String TAG="DrameDex_DspElement";
    private float threshold;
    private int timeConst;
    private float boost;
    private int freq;

    /**
     * First DSP address of the element; getBinary and importFromData also use offsets +1, +6, +7
     * and +8 from it.
     */
    private int dspAddress;

    /**
     * Range limits that every plain setter clamps against; importFromXml can replace them.
     */
    private float maxThreshold;
    private float minThreshold;
    private int maxTimeConst;
    private int minTimeConst;
    private float maxBoost;
    private float minBoost;
    private int maxFreq;
    private int minFreq;

    /**
     * Defaults are address 0, zero threshold, time and boost, and frequency 20, which equals
     * minFreq.
     */
    public DspDynamicBass() {
        this(0, 0.0f, 0, 0, 20 );
    }

    public DspDynamicBass(int dspAddress, float threshold, int timeConst, float boost , int freq ) {
        this.dspAddress = dspAddress;
        // Limits must be set before the setters below, because the setters clamp against them;
        // with the default field values of 0 every setting would be forced to 0.
        this.maxThreshold=20.0f;
        this.minThreshold=-24.0f;
        this.maxTimeConst=500;
        this.minTimeConst=0;
        this.maxBoost=20.0f;
        this.minBoost=0.0f;
        this.maxFreq=200;
        this.minFreq=20;
        this.setThreshold(threshold);
        this.setTimeConst(timeConst);
        this.setBoost(boost);
        this.setFreq(freq);
    }

    @Override
    public DspDynamicBass clone() throws CloneNotSupportedException {
        return (DspDynamicBass)super.clone();
    }

    @Override
    public boolean equals(Object obj) {
        // Floats are compared with a 0.02 tolerance, so values that pass through importFromData's
        // float formulas can still compare equal; the limits are not compared.
        if (obj instanceof DspDynamicBass ) {
            DspDynamicBass db = (DspDynamicBass) obj;
            return ( dspAddress == db.dspAddress &&
                    isDoubleEqual(threshold, db.threshold) &&
                    timeConst == db.timeConst &&
                    isDoubleEqual(boost,db.boost) &&
                    freq==db.freq) ;
        }
        return false;
    }

    private boolean isDoubleEqual(double d1, double d2) {
        return ( Math.abs( d1 - d2 ) < 0.02f ) ;
    }

    @Override
    public int getDspAddress() {
        return this.dspAddress;
    }

    public void setThreshold(float th) {
        if (th<this.minThreshold) th=minThreshold;
        if (th>this.maxThreshold) th=maxThreshold;
        this.threshold = th;
    }
    public float getThreshold() {
        return this.threshold;
    }
    /**
     * Clamps percent to 0..1, then maps it linearly onto the range without calling setThreshold;
     * for example, 0.5 gives 0.5*(20-(-24))-24 = -2.
     */
    public void setThresholdPercent(double percent ) {
        if (percent>1) percent=1;
        if (percent<0) percent=0;
        this.threshold = (float) (percent*(maxThreshold-minThreshold)+minThreshold);
    }
    public double getThresholdPercent() {
        return (threshold-minThreshold)/(maxThreshold-minThreshold);
    }


    public void setTimeConst(int timeConst) {
        if (timeConst<this.minTimeConst) timeConst=minTimeConst;
        if (timeConst>this.maxTimeConst) timeConst=maxTimeConst;
        this.timeConst = timeConst;
    }
    public int getTimeConst() {
        return this.timeConst;
    }
    public void setTimeConstPercent(double percent) {
        if (percent>1) percent=1;
        if (percent<0) percent=0;
        // The int cast truncates: 0.5 gives 250 and 0.999 gives 499.
        this.timeConst = (int) (percent*(maxTimeConst-minTimeConst)+minTimeConst);
    }
    public double getTimeConstPercent() {
        // Casting to double before dividing avoids integer division, which would return 0 for
        // every value below the maximum.
        return ( (double) ( this.timeConst - this.minTimeConst ) / ( this.maxTimeConst - this.minTimeConst ) );
    }

    public void setBoost(float boost) {
        if (boost<this.minBoost) boost=minBoost;
        if (boost>this.maxBoost) boost=maxBoost;
        this.boost = boost;
    }
    public float getBoost() {
        return this.boost;
    }
    public void setBoostPercent(double percent ) {
        if (percent>1) percent=1;
        if (percent<0) percent=0;
        this.boost = (float) (percent*(maxBoost-minBoost)+minBoost);
    }
    public double getBoostPercent() {
        return (boost-minBoost)/(maxBoost-minBoost);
    }


    public void setFreq(int freq) {
        if (freq<this.minFreq) freq=minFreq;
        if (freq>this.maxFreq) freq=maxFreq;
        this.freq = freq;
    }
    public int getFreq() {
        return freq;
    }
    public void setFreqPercent(double percent) {
        if (percent>1) percent=1;
        if (percent<0) percent=0;
        // Logarithmic mapping, so equal percent steps give equal frequency ratios: with 20..200,
        // 0.5 gives 10^(0.5*1+1.301) ≈ 63.2, truncated to 63.
        this.freq=(int) Math.pow(10, percent*( Math.log10( maxFreq )-Math.log10( minFreq ) )+Math.log10( minFreq ) );
    }
    public double getFreqPercent() {
        // Inverse of setFreqPercent; because of that truncation, 63 gives about 0.498 rather than
        // 0.5.
        return ( Math.log10( this.freq ) - Math.log10( this.minFreq ) ) / ( Math.log10( this.maxFreq ) - Math.log10( this.minFreq ) );
    }

    @Override
    public String getInfo() {
        return "DBass threshold=" + this.threshold +
                " time=" + this.timeConst +
                " boost=" + this.boost +
                " freq="+this.freq
                ;
    }

    @Override
    public void sendToDsp(boolean isNeedWriteResponse) {
        // Threshold and boost go through doubleTo88 before packing, while time and frequency are
        // sent as raw integers.
        int th = BinaryOperation.doubleTo88(this.threshold);
        int bst = BinaryOperation.doubleTo88(this.boost);
        // 14 bytes: five 16-bit fields, each low byte first (address, threshold, time constant,
        // boost, frequency), followed by four zero bytes.
        byte[] b = new byte[] {
                (byte)(this.dspAddress & 0xFF), (byte)((this.dspAddress >> 8) & 0xFF),
                (byte)(th & 0xFF), (byte)((th >> 8) & 0xFF),
                (byte)(this.timeConst & 0xFF), (byte)((this.timeConst >> 8) & 0xFF),
                (byte)(bst & 0xFF), (byte)((bst >> 8) & 0xFF),
                (byte)(this.freq & 0xFF), (byte)((this.freq >> 8) & 0xFF),
                (byte)(0), (byte)(0), (byte)(0), (byte)(0)
        };
        DspControl.getInstance().sendDataToDsp(b,isNeedWriteResponse);

    }

    private byte[] getFreqVarQBinary(){
        float value;
        // A logarithm needs a positive frequency, so 1.0 is used otherwise.
        if ( this.freq > 0 ) {
            value = (float) Math.pow( 10, (Math.log10( this.freq ) - 3.883 ) );
        }else {
            value = 1.0f;
        }
        return BinaryOperation.doubleTo523B( value );
    }

    private byte[] getTimeConstBinary() {
        float value;
        if (this.timeConst > 0) {
            // Equivalent to 10^-1.685 / timeConst; for example, 100 gives 10^-3.685 ≈ 0.000207.
            // Zero falls back to 1.0, which importFromData reads back as a time constant of 0.
            value = (float) Math.pow( 10, ( - Math.log10( this.timeConst ) - 1.685 ) );
        } else {
            value = 1.0f;
        }
        return  BinaryOperation.doubleTo523B( value );

    }

    private byte[] getThresholdBinary() {
        // A threshold t becomes exp(-0.02878 t), so 0 maps to 1.0 and higher thresholds map to
        // smaller values; importFromData applies the natural-log inverse.
        return BinaryOperation.doubleTo523B( (float) Math.exp( this.threshold * (-0.02878) ) );
    }

    private byte[] getBoostBinary() {
        // Boost in dB becomes the factor 10^(-boost/20), so 20 gives 0.1; importFromData inverts
        // it with -20*log10.
        return BinaryOperation.doubleTo523B( (float) Math.pow( 10, ( this.boost * (-1) / 20 ) ) );
    }


    @Override
    public byte[] getBinary() {
        // Layout: the address and the frequency value, then the biquad's own data at address+1,
        // then three records at address+6, +7 and +8 for time constant, threshold and boost.
        byte[] dataStr = new byte[0];
        dataStr = BinaryOperation.concatData( dataStr, BinaryOperation.int16ToByteArray2( this.dspAddress ) );
        dataStr = BinaryOperation.concatData( dataStr, this.getFreqVarQBinary() );
        // The lowpass cutoff is twice the stored frequency; importFromData halves the imported
        // value.
        DspBiquad dbiq = new DspBiquad(this.dspAddress + 1, DspBiquad.BIQUAD_ORDER_2, DspBiquad.LOWPASS_FILTER, this.freq * 2, 0.707, 0, true);
        dataStr = BinaryOperation.concatData( dataStr, dbiq.getBinary() );
        dataStr = BinaryOperation.concatData( dataStr, BinaryOperation.int16ToByteArray2( this.dspAddress + 6 ) );
        dataStr = BinaryOperation.concatData( dataStr, this.getTimeConstBinary() );
        dataStr = BinaryOperation.concatData( dataStr, BinaryOperation.int16ToByteArray2( this.dspAddress + 7 ) );
        dataStr = BinaryOperation.concatData( dataStr, this.getThresholdBinary() );
        dataStr = BinaryOperation.concatData( dataStr, BinaryOperation.int16ToByteArray2( this.dspAddress + 8 ) );
        dataStr = BinaryOperation.concatData( dataStr, this.getBoostBinary() );
        return dataStr;
    }

    @Override
    public boolean importFromData(byte[] data) {
        // Import the freq.
        DspBiquad dbiq = new DspBiquad(this.dspAddress + 1, DspBiquad.BIQUAD_ORDER_2, DspBiquad.LOWPASS_FILTER, this.freq * 2, 0.707, 0, true);
        // The biquad parses the same buffer to recover its cutoff; if it fails, nothing has been
        // changed yet.
        boolean b = dbiq.importFromData(data);
        if (!b) return false;
        // Integer halving, so a cutoff of 200 gives 100. freq is assigned directly, not through
        // setFreq, before the other records are checked, so a later false return still leaves it
        // changed.
        this.freq = dbiq.getFreq() / 2;
        ByteBuffer bb;
        // import other parts.
        int totalAddress = 3;
        int addr = 0;
        float time = 0, th = 0, bst = 0;
        // Reads consecutive 6-byte records, each a big-endian 16-bit address (ByteBuffer's default
        // order) followed by 4 value bytes.
        while (addr< data.length) {
            bb = ByteBuffer.allocate(2);
            bb.put(data[addr]);
            bb.put(data[addr+1]);
            bb.flip();
            int  ad =  bb.getShort();
            byte[] d = Arrays.copyOfRange(data, addr + 2, addr + 6);

            if (ad == this.dspAddress+6) {
                time=(float) BinaryOperation.doubleFrom523B(d);
                totalAddress--;
            }
            if (ad == this.dspAddress+7) {
                th=(float) BinaryOperation.doubleFrom523B(d);
                totalAddress--;
            }
            if (ad == this.dspAddress+8) {
                bst=(float) BinaryOperation.doubleFrom523B(d);
                totalAddress--;
            }
            if (totalAddress==0) break;

            addr+=6;
        }
        // If any of the three records is absent, the import fails with time, threshold and boost
        // left as they were.
        if (totalAddress>0) return false;
        int ti = 0;
        // 1.0 is the value getTimeConstBinary writes for a time constant of 0.
        if (time == 1.0 ) {
            ti = 0;
        } else {
            // Inverse of getTimeConstBinary, rounded so that about 0.000207 comes back as 100.
            ti = (int) Math.round( Math.pow( 10, ( -1.685 - Math.log10( time ) ) ) );
        }

        float thr = (float) (Math.log(th)/(-0.02878));
        float bt = (float) ((-20)*Math.log10(bst));
        // Results go through the setters, so values outside the current limits are clamped.
        this.setTimeConst(ti);
        this.setThreshold(thr);
        this.setBoost(bt);
        return true;
    }

    @Override
    public XmlData toXmlData() {

        XmlData xdb = new XmlData();
        // Limits are written before values, which matters on import because each value is clamped
        // against the limits already read.
        xdb.addXmlElement("MaxThreshold", this.maxThreshold);
        xdb.addXmlElement("MinThreshold",this.minThreshold);
        xdb.addXmlElement("MaxTimeConst",this.maxTimeConst);
        xdb.addXmlElement("MinTimeConst",this.minTimeConst);
        xdb.addXmlElement("MaxBoost",this.maxBoost);
        xdb.addXmlElement("MinBoost",this.minBoost);
        xdb.addXmlElement("MaxFreq",this.maxFreq);
        xdb.addXmlElement("MinFreq",this.minFreq);
        xdb.addXmlElement("Threshold", this.threshold);
        xdb.addXmlElement("TimeConst", this.timeConst);
        xdb.addXmlElement("BoostDb", this.boost);
        xdb.addXmlElement("Freq", this.freq);

        XmlData xd = new XmlData();
        Map<String, String> attributes = new HashMap<String, String>();
        // The address is stored only as an attribute, and importFromXml does not read it back.
        attributes.put( "DspAddress", Integer.toString( this.getDspAddress()      ) );
        xd.addXmlElement("DspDynamicBass", xdb, attributes);

        return xd;
    }

    @Override
    public boolean importFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
        String name = null;
        int count = 0;
        // Walks the events after the parser's current position until the closing DspDynamicBass
        // tag or the end of the document.
        while (true) {
            parser.next();
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                // Remembers the latest start tag; the text that follows is matched against it
                // below.
                name = parser.getName();
            }
            if (parser.getEventType() == XmlPullParser.END_TAG) {
                if ( parser.getName().equals( "DspDynamicBass" ) ) {
                    break;
                } else {
                    // Clearing the name on other end tags keeps whitespace between elements from
                    // being read as a value.
                    name=null;
                }
            }
            if (parser.getEventType() == XmlPullParser.TEXT ){
                if (name!=null){
                    String s = parser.getText();
                    if ( s==null  ) {
                        continue;
                    }
                    // A value is clamped against the limits read so far, so one that appears
                    // before its limits in the XML uses the previous limits. Non-numeric text
                    // throws NumberFormatException out of this method.
                    if ( name.equals( "Threshold" ) ){
                        this.setThreshold( Float.parseFloat( s ) );
                        count++;
                    }
                    if ( name.equals( "TimeConst" ) ){
                        this.setTimeConst( Integer.parseInt( s ) );
                        count++;
                    }
                    if ( name.equals( "BoostDb" ) ) {
                        this.setBoost( Float.parseFloat( s ) );
                        count++;
                    }
                    if(  name.equals(  "Freq" ) ) {
                        this.setFreq( Integer.parseInt( s ) );
                        count++;
                    }
                    if ( name.equals( "MaxThreshold" ) ){
                        this.maxThreshold=Float.parseFloat(s);
                        count++;
                    }
                    if ( name.equals( "MinThreshold" ) ){
                        this.minThreshold=Float.parseFloat(s);
                        count++;
                    }
                    if ( name.equals( "MaxTimeConst" ) ){
                        this.maxTimeConst=Integer.parseInt(s);
                        count++;
                    }
                    if ( name.equals( "MinTimeConst" ) ){
                        this.minTimeConst=Integer.parseInt(s);
                        count++;
                    }
                    if ( name.equals( "MaxBoost" ) ) {
                        this.maxBoost = Float.parseFloat( s );
                        count++;
                    }
                    if ( name.equals( "MinBoost" ) ) {
                        this.minBoost = Float.parseFloat( s );
                        count++;
                    }
                    if ( name.equals( "MaxFreq" ) ) {
                        this.maxFreq = Integer.parseInt( s );
                        count++;
                    }
                    if ( name.equals( "MinFreq" ) ) {
                        this.minFreq = Integer.parseInt( s );
                        count++;
                    }
                }
            }

            if ( parser.getEventType() == XmlPullParser.END_DOCUMENT ) {
                break;
            }

        }

        // Success needs twelve matched values, one per element that toXmlData writes; fields
        // already assigned stay changed even when false is returned.
        if ( count != 12 ) {
            Log.d( TAG, "DspDynamicBass=" + Integer.toString( this.getDspAddress() ) + ". Import from xml is not success. " );
            return false;
        }else{
            Log.d( TAG,  this.getInfo());
            return true;
        }
    }


}
