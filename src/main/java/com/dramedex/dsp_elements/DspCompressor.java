/*
 * Models a compressor element described by the integers rms, hold and decay, and converts them to
 * and from the DSP byte format and XML. The setters and the linear percent mappings keep rms and
 * decay within per-instance limits, 1 to 8686 and 1 to 128 by default, while hold is stored
 * unchanged. sendToDsp packs all three values into one 20-byte message. getBinary instead emits
 * three 6-byte records at dspAddress, dspAddress+1 and dspAddress+2, the same layout that
 * importFromData reads back. XML export writes the limits before the values, so import clamps the
 * values with the loaded limits.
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

public class DspCompressor implements DspElementInterface, Cloneable, Serializable {

	private static final String TAG = "DrameDex_DspElement";

    private int dspAddress = 0;
	private int minRms = 0;
	private int maxRms = 0;
	private int rms = 0;
	private int hold = 0;
	private int maxDecay = 0;
	private int minDecay = 0;
	private int decay = 0;
	
	public DspCompressor() {
		this(0,0,0,0);
	}
	
	/**
	 * The limits are set before setRms and setDecay because those methods clamp against them. With
	 * the defaults, the no-argument constructor ends up with rms 1, hold 0 and decay 1.
	 */
	public DspCompressor(int dspAddress, int rms, int hold, int decay) {
		this.dspAddress = dspAddress;
		this.minRms = 1;
		this.maxRms = 8686;
		this.setRms(rms);
		this.hold = hold;
		this.minDecay = 1;
		this.maxDecay = 128;
		this.setDecay(decay);
	}

	@Override
	public DspCompressor clone() throws CloneNotSupportedException {
		DspCompressor compressor = null;
		try {
			compressor = (DspCompressor) super.clone();
		} catch (CloneNotSupportedException e) {
			throw(e);
		}
		return compressor;
	}
	
	@Override
	public boolean equals(Object o) {
		// The rms and decay limits are not compared.
		if (o instanceof DspCompressor) {
			DspCompressor obj = (DspCompressor) o;
			if ((this.dspAddress == obj.dspAddress) && (this.rms == obj.rms) && 
				(this.hold == obj.hold) && (this.decay == obj.decay)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public int getDspAddress() {
		return this.dspAddress;
	}

	/**
	 * Clamps to [minRms, maxRms]: with the default limits, 0 becomes 1 and 9000 becomes 8686.
	 */
	public void setRms(int rms) {
		this.rms = rms;
		if (this.rms < this.minRms) {
			this.rms = this.minRms;
		}
		if (this.rms > this.maxRms) {
			this.rms = this.maxRms;
		}
	}
	
	public int getRms() {
		return this.rms;
	}
	
	public void setRmsPercent(double percent) {
		if (percent > 1.0) {
			percent = 1.0;
		}
		if (percent < 0.0) {
			percent = 0.0;
		}
		// Maps 0..1 linearly onto the limits and truncates: 0.5 gives 0.5*8685+1 = 4343.5, which
		// is stored as 4343.
		this.rms = (int) (percent*(this.maxRms - this.minRms) + this.minRms);
	}
	
	public double getRmsPercent() {
		// Inverse of setRmsPercent. Because of the truncation there, 4343 gives back 4342/8685,
		// about 0.49994, rather than exactly 0.5.
		return (double)(this.rms - this.minRms)/(double)(this.maxRms - this.minRms);
	}
	
	public void setDecay(int decay) {
		this.decay = decay;
		if (this.decay < this.minDecay) {
			this.decay = this.minDecay;
		}
		if (this.decay > this.maxDecay) {
			this.decay = this.maxDecay;
		}
	}
	
	public int getDecay() {
		return this.decay;
	}
	
	public void setDecayPercent(double percent) {
		if (percent > 1.0) {
			percent = 1.0;
		}
		if (percent < 0.0) {
			percent = 0.0;
		}
		// Same mapping as for rms: 0.5 gives 0.5*127+1 = 64.5, which is stored as 64.
		this.decay = (int) (percent*(this.maxDecay - this.minDecay) + this.minDecay);
	}
	
	public double getDecayPercent() {
		return (double)(this.decay - this.minDecay)/(double)(this.maxDecay - this.minDecay);
	}
	
	@Override
	public String getInfo() {
		return "Compressor" + " rms=" + this.rms + " hold="+ this.hold + " decay="+ this.decay;
	}

	@Override
	public void sendToDsp(boolean isNeedWriteResponse) {
		// Layout: the address in bytes 0-1 and the fixed value 3 in byte 2. The 4-byte rms, hold
		// and decay encodings follow at offsets 4, 8 and 12; bytes 3 and 16-19 stay zero.
		byte[] result = new byte[20];
		byte[] send;
		send = BinaryOperation.int16ToByteArray2(this.dspAddress);
		System.arraycopy(send, 0, result, 0, 2);
		result[2] = 3;
		send = getRmsBinary();
		System.arraycopy(send, 0, result, 4, 4);
		send = getHoldBinary();
		System.arraycopy(send, 0, result, 8, 4);
		send = getDecayBinary();
		System.arraycopy(send, 0, result, 12, 4);
		DspControl dspControl = DspControl.getInstance();
		dspControl.sendDataToDsp(result, isNeedWriteResponse);
	}

	private byte[] getRmsBinary() {
		// rms is scaled by 48000/10^10 before encoding, so 8686 becomes 0.0416928.
		return BinaryOperation.doubleTo523B(this.rms*48000.0/10000000000.0);
	}
	
	private byte[] getHoldBinary() {
		// hold is multiplied by 48, so 10 becomes 480.0.
		return BinaryOperation.doubleTo523B(this.hold*(48000.0/1000.0));
	}
	
	private byte[] getDecayBinary() {
		// decay is divided by 4,608,000, so 128 becomes about 2.78e-5.
		return BinaryOperation.doubleTo523B(this.decay/(48000.0*96.0));
	}
	
	@Override
	public byte[] getBinary() {
		// Three 6-byte records, each a 2-byte address followed by a 4-byte value, for rms, hold
		// and decay at consecutive addresses.
		byte[] result = new byte[18];
		byte[] send;
		send = BinaryOperation.int16ToByteArray2(this.dspAddress);
		System.arraycopy(send, 0, result, 0, 2);
		send = this.getRmsBinary();
		System.arraycopy(send, 0, result, 2, 4);
		send = BinaryOperation.int16ToByteArray2(this.dspAddress+1);
		System.arraycopy(send, 0, result, 6, 2);
		send = this.getHoldBinary();
		System.arraycopy(send, 0, result, 8, 4);	
		send = BinaryOperation.int16ToByteArray2(this.dspAddress+2);
		System.arraycopy(send, 0, result, 12, 2);
		send = this.getDecayBinary();
		System.arraycopy(send, 0, result, 14, 4);
		return result;
	}

	@Override
	public boolean importFromData(byte[] data) {
		int n = 0x00;
		int controlValue = 0;
		double binRms = 0;
		double binHold = 0;
		double binDecay = 0;
		// Ищем DspAddress в массиве
		while (n < data.length) {
			// data is read as 6-byte records. The first two bytes of each record form a signed
			// short in ByteBuffer's default big-endian order, which is compared against the three
			// addresses.
			ByteBuffer byteBuffer = ByteBuffer.allocate(2);
			byteBuffer.put(data[n]);
			byteBuffer.put(data[n+1]);
			((Buffer) byteBuffer).flip();
			short address = byteBuffer.getShort();
			byte[] value = Arrays.copyOfRange(data,n+2,n+6);
			if (address == this.dspAddress + 0) {         // для rms
				binRms = BinaryOperation.doubleFrom523B(value);
				controlValue++;
			}
			if (address == this.dspAddress + 1) {         // для hold
				binHold = BinaryOperation.doubleFrom523B(value);
				controlValue++;
			}
			if (address == this.dspAddress + 2) {         // для decay
				binDecay = BinaryOperation.doubleFrom523B(value);
				controlValue++;
			}
			// Stops as soon as three matching records have been seen; later records are not read.
			if (controlValue >= 3) {
				break;
			}
			n = n + 6;
		}
		// Reverses the get*Binary scalings, rounded to the nearest int. rms and decay go back
		// through their clamps, while hold is stored as is. Nothing changes when fewer than three
		// records matched.
		if (controlValue >= 3) {
			// Worked through for hold: an encoded 480.0 gives 480*1000/48000 = 10, matching what
			// getHoldBinary produced from a hold of 10.
			int rmsVal = (int)Math.round(binRms*10000000000.0/48000.0);
			int holdVal = (int)Math.round(binHold*1000.0/48000.0);
			int decayVal = (int)Math.round(binDecay*96.0*48000.0);
			this.setRms(rmsVal);
			this.hold = holdVal;
			this.setDecay(decayVal);
			Log.d(TAG, "import compressor: rms=" + this.rms + " hold=" + this.hold + " decay=" + this.decay);
			return true;
		} else {
			return false;
		}
	}

	@Override
	public XmlData toXmlData() {
		XmlData xmlData = new XmlData();
		xmlData.addXmlElement("MaxRms", this.maxRms);
		xmlData.addXmlElement("MinRms", this.minRms);
		xmlData.addXmlElement("MaxDecay", this.maxDecay);
		xmlData.addXmlElement("MinDecay", this.minDecay);
		xmlData.addXmlElement("Rms", this.rms);
		xmlData.addXmlElement("Hold", this.hold);
		xmlData.addXmlElement("Decay", this.decay);
		
		XmlData result = new XmlData();
        Map <String, String> attributes = new HashMap<String, String>();
        attributes.put("DspAddress", 
        		Integer.toString(this.dspAddress));
		result.addXmlElement("DspCompressor", xmlData, attributes);
		return result;
	}

	@Override
	public boolean importFromXml(XmlPullParser parser) 
			throws XmlPullParserException, IOException {
		String currentTag = null;
		int loadParameters = 0;
		while(true){
            parser.next();
            // currentTag names the element whose text follows. It is cleared at each inner closing
            // tag, so whitespace between elements is never parsed as a value.
            if (parser.getEventType() == parser.START_TAG) {
                currentTag = parser.getName();
            }
            if (parser.getEventType() == parser.END_TAG) {
                currentTag = parser.getName();
                if (currentTag.equals("DspCompressor")) {
                	break;
                } else {
                	currentTag = null;
                }
            }
            if (parser.getEventType() == parser.TEXT) {
            	if (currentTag != null) {
	                String text = parser.getText();
	                if (text != null) {
	                	// Rms and Decay go through the setters and are clamped with whatever
	                	// limits are set at that moment, which is why toXmlData writes the limits
	                	// first. Non-integer text makes Integer.parseInt throw
	                	// NumberFormatException.
	                	if (currentTag.equals("Rms")) {
	                		int rms = Integer.parseInt(text);
	                		this.setRms(rms);
	                		loadParameters++;
	                	}
	                	if (currentTag.equals("Hold")) {
	                		int hold = Integer.parseInt(text);
	                		this.hold = hold;
	                		loadParameters++;
	                	}
	                	if (currentTag.equals("Decay")) {
	                		int decay = Integer.parseInt(text);
	                		this.setDecay(decay);
	                		loadParameters++;
	                	}
	                	if (currentTag.equals("MaxRms")) {
	                		int value = Integer.parseInt(text);
	                		this.maxRms = value;
	                		loadParameters++;
	                	}
	                	if (currentTag.equals("MinRms")) {
	                		int value = Integer.parseInt(text);
	                		this.minRms = value;
	                		loadParameters++;
	                	}
	                	if (currentTag.equals("MaxDecay")) {
	                		int value = Integer.parseInt(text);
	                		this.maxDecay = value;
	                		loadParameters++;
	                	}
	                	if (currentTag.equals("MinDecay")) {
	                		int value = Integer.parseInt(text);
	                		this.minDecay = value;
	                		loadParameters++;
	                	}
	                }
            	}
            }
            if (parser.getEventType() == parser.END_DOCUMENT) {
            	break;
            }
		}
		// Success needs exactly seven counted values. A missing element or a repeated one changes
		// the count and returns false, though the values already read stay applied.
		if (loadParameters != 7) {
			Log.d(TAG, "DspCompressor=" + Integer.toString(this.dspAddress) + 
					". Import from xml is not success. " );
			return false;
		} else {
			Log.d(TAG, this.getInfo());
			return true;
		}
	}

}
