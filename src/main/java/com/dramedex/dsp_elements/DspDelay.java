/*
 * Models a delay element whose value is a sample count clamped to 1..maxValue (3000 unless given),
 * with a percent mapping and a millisecond readout derived from it. The value goes to the DSP as
 * one 6-byte record: the address, two zero bytes and a 16-bit value. importFromData parses the
 * same record format back. XML stores MaxValue before Value, so on import the value is clamped
 * with the loaded limit.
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

public class DspDelay implements DspElementInterface, Cloneable, Serializable {
// Delay value in samples at a 48 kHz sampling rate

	private static final String TAG = "DrameDex_DspElement";

	private int dspAddress = 0;
	private int value = 0;
	private int maxValue = 0;
	
	public DspDelay() {
		// Defaults: address 0, value 1 and a maximum of 3000.
		this(0, 1, 1000+2000);
	}
	
	public DspDelay(int dspAddress, int value) {
		this(dspAddress, value, 1000+2000);
	}
	
	public DspDelay(int dspAddress, int value, int maxValue) {
		this.dspAddress = dspAddress;
		this.maxValue = maxValue;
		this.setValue(value);
	}
	
	@Override
	public DspDelay clone() throws CloneNotSupportedException {
		DspDelay delay = null;
		try {
			delay = (DspDelay) super.clone();
		} catch (CloneNotSupportedException e) {
			throw(e);
		}
		return delay;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DspDelay) {
			DspDelay obj = (DspDelay) o;
			if ((this.dspAddress == obj.dspAddress) && (this.value == obj.value)) {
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
	 * Clamps the upper bound first and then the lower one, so the result is at least 1 even when
	 * maxValue is below 1. For example, 5000 becomes 3000 and 0 becomes 1.
	 */
	public void setValue(int value) {
		this.value = value;
		if (this.value > this.maxValue) {
			this.value = this.maxValue;
		}
		if (this.value < 0+1) {
	        this.value = 0+1;
		}
	}
	
	public int getValue() {
		return this.value;
	}

	public void setPercent(double percent) {
		if (percent > 1.0) {
			percent = 1.0;
		}
		if (percent < 0.0) {
			percent = 0.0;
		}
		// Maps 0..1 onto 1..maxValue and truncates: 0.5 with maxValue 3000 gives 0.5*2999+1 =
		// 1500.5, which is stored as 1500.
		this.value = (int) (percent*(this.maxValue-1) + 1.0);
	}
	
	public double getPercent() {
		return (double)(this.value-1)/(double)(this.maxValue-1);
	}
	
	@Override
	public String getInfo() {
		// A value of 1 reads as 0.0ms, and 481 reads as (481-1)/48 = 10.0ms.
		return Double.toString(((double)(this.value-1))/48.0) + "ms";
	}
	
	@Override
	public void sendToDsp(boolean isNeedWriteResponse) {
        byte[] bytes = this.getBinary();
        DspControl dspControl = DspControl.getInstance();
        dspControl.sendDataToDsp(bytes, isNeedWriteResponse);
	}

	@Override
	public byte[] getBinary() {
		byte[] result = new byte[6];
		byte[] send;
		send = BinaryOperation.int16ToByteArray2(this.dspAddress);
		System.arraycopy(send, 0, result, 0, 2);
		// Bytes 2 and 3 are zero and the value fills bytes 4-5, which is the layout importFromData
		// parses.
		result[2] = 0x00;
		result[3] = 0x00;
		send = BinaryOperation.int16ToByteArray2(this.value);
		System.arraycopy(send, 0, result, 4, 2);
		return result;
	}

	@Override
	public boolean importFromData(byte[] data) {
		int n = 0x00;
		// Walks 6-byte records and returns at the first one whose signed 16-bit address matches.
		// Returns false with value unchanged when no record matches.
		while (n < data.length) {
			ByteBuffer byteBuffer = ByteBuffer.allocate(2);
			byteBuffer.put(data[n]);
			byteBuffer.put(data[n+1]);
			((Buffer) byteBuffer).flip();
			int address = byteBuffer.getShort();
			if (address == this.dspAddress){
				// bytes are signed; mask to read the 16-bit value unsigned
				int newValue = (data[n+4] & 0xFF)<<8;
				newValue = newValue + (data[n+5] & 0xFF);
				Log.d(TAG, "import delay: prev=" + this.value + " new=" + newValue);
				this.setValue(newValue);
				return true;
			}
			n = n + 6;
		}
		return false;
	}

	@Override
	public XmlData toXmlData() {
		XmlData xmlData = new XmlData();
		xmlData.addXmlElement("MaxValue", this.maxValue);
		xmlData.addXmlElement("Value", this.value);
		
		XmlData result = new XmlData();
        Map <String, String> attributes = new HashMap<String, String>();
        attributes.put("DspAddress", 
        		Integer.toString(this.dspAddress));
		result.addXmlElement("DspDelay", xmlData, attributes);
		return result;
	}

	@Override
	public boolean importFromXml(XmlPullParser parser) 
			throws XmlPullParserException, IOException {
		String currentTag = null;
		int loadParameters = 0;
		while(true){
            parser.next();
            if (parser.getEventType() == parser.START_TAG) {
                currentTag = parser.getName();
            }
            // Clearing currentTag at each inner closing tag keeps whitespace between elements from
            // being parsed as a value.
            if (parser.getEventType() == parser.END_TAG) {
                currentTag = parser.getName();
                if (currentTag.equals("DspDelay")) {
                	break;
                } else {
                	currentTag = null;
                }
            }
            if (parser.getEventType() == parser.TEXT) {
            	if (currentTag != null) {
	                String text = parser.getText();
	                if (text != null) {
	                	// Value goes through setValue, so it is clamped with the maxValue in
	                	// effect at that point. Because toXmlData writes MaxValue first, a round
	                	// trip applies the saved limit before the value. Non-integer text makes
	                	// Integer.parseInt throw NumberFormatException.
	                	if (currentTag.equals("Value")) {
	                		int value = Integer.parseInt(text);
	                		this.setValue(value);
	                		loadParameters++;
	                	}
	                	if (currentTag.equals("MaxValue")) {
	                		int value = Integer.parseInt(text);
	                		this.maxValue = value;
	                		loadParameters++;
	                	}
	                }
            	}
            }
            if (parser.getEventType() == parser.END_DOCUMENT) {
            	break;
            }
		}
		// Success needs exactly two counted values. A missing or repeated element returns false,
		// even though whatever was read stays applied.
		if (loadParameters != 2) {
			Log.d(TAG, "DspDelay=" + Integer.toString(this.dspAddress) + 
					". Import from xml is not success. " );
			return false;
		} else {
			Log.d(TAG, this.getInfo());
			return true;
		}
	}

}
