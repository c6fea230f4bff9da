/*
 * Models one DSP filter section and turns it into device data. It holds the section's order, type,
 * frequency, Q and gain, each bounded by adjustable min/max borders. Setters clamp values to the
 * borders, while the percent methods map a 0..1 position onto the border range, using a log scale
 * for frequency. sendToDsp packs the raw parameters into a command for DspControl, and getBinary
 * computes normalized coefficients as five address/value records. importFromData turns those
 * records back into parameters for the order and type already set. toXmlData and importFromXml
 * save and restore the twelve values, and getAFR gives the magnitude response.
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

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Cloning is Object's field copy; every field is a primitive, so a clone shares no state with its
 * source.
 */
public class DspBiquad implements DspElementInterface, Cloneable, Serializable {
	
	private static final String TAG = "DrameDex_DspElement";
	
	/**
	 * BIQUAD_ORDER_1 selects the first-order branches of getBinary and importFromData, and getAFR
	 * returns a flat 1 for it.
	 */
	public static final byte BIQUAD_ORDER_1 	= 0;
	public static final byte BIQUAD_ORDER_2 	= 1;
	
	/**
	 * setType clamps any byte to 0..4, and a disabled section is sent and computed as NO_FILTER
	 * whatever type is stored.
	 */
	public static final byte NO_FILTER 			= 0;
	public static final byte HIGHPASS_FILTER 	= 1;
	public static final byte LOWPASS_FILTER 	= 2;
	public static final byte PARAMETRIC_FILTER 	= 3;
	public static final byte ALLPASS_FILTER 	= 4;
	
	private boolean enabled;
	
	/**
	 * setFreq, setQfac and setDbVolume clamp to these borders and the percent methods interpolate
	 * between them, so the borders must be set before the values they bound.
	 */
	private int maxFreq;
	private int minFreq;
	
	private double maxQfac;
	private double minQfac;
	
	private double maxDbVolume;
	private double minDbVolume;
	
	/** 0, 1 
	 * */
	private byte order;
	
	/** 0, 1, 2, 3, 4 
	 * */
	private byte type;
	
	private int dspAddress;
	private int freq;
	private double qfac;
	private double dbVolume;

	/**
	 * Address 0, second order, no filter, 100 Hz, Q 1.41, 0 dB, disabled: the same values
	 * setEnabled(false) restores.
	 */
	public DspBiquad() {
		this(0, BIQUAD_ORDER_2, NO_FILTER, 100, 1.41, 0, false);
	}
	
	public DspBiquad(final int DspAddress, final byte Order, final byte type, final int freq, final double qfac, final double dbVolume, 
			final boolean enabled) {
		
		this.enabled = enabled;
		this.dspAddress = DspAddress;
		
		// Borders are set before order and type, but freq, qfac and dbVolume below are assigned
		// directly, so constructor arguments are not clamped to the borders.
		this.setBorder(10000, 10, 10, 0.1, 15, -40);
		
		this.setOrder(Order);
		this.setType(type);
		this.freq = freq;
		this.qfac = qfac;
		this.dbVolume = dbVolume;
	}
	
	@Override
	public DspBiquad clone() throws CloneNotSupportedException {
		
		return (DspBiquad) super.clone();
	}

	/**
	 * Integer fields, order, type and enabled must match exactly, while qfac, dbVolume and the
	 * four double borders only need to differ by less than 0.02.
	 */
	@Override
	public boolean equals(final Object obj) {
		
		if(obj instanceof DspBiquad) {
			
			DspBiquad db = (DspBiquad)obj;
			if((this.enabled == db.enabled)&&(this.dspAddress == db.dspAddress)&&(this.order == db.order)&&
					(this.type == db.type)&&(this.freq == db.getFreq())&&(this.isDoubleEqual(this.qfac, db.qfac))&&
					(this.isDoubleEqual(this.dbVolume, db.dbVolume))&&(this.maxFreq == db.maxFreq)&&
					(this.minFreq == db.minFreq)&&(this.isDoubleEqual(this.maxQfac, db.maxQfac))&&
					(this.isDoubleEqual(this.minQfac, db.minQfac))&&(this.isDoubleEqual(this.maxDbVolume, db.maxDbVolume))&&
					(this.isDoubleEqual(this.minDbVolume, db.minDbVolume)))
				return true;
			else 
				return false;
		}
		else
			return false;
	}
	
	/**
	 * Absolute tolerance of 0.02, shared by equals and by the identity-coefficient test in
	 * importFromData; 1.41 and 1.425 count as equal, 1.41 and 1.44 do not.
	 */
	private boolean isDoubleEqual(final double a, final double b) {
		
		final double epsilon = 2e-2f;
		
		double x = a - b;
		
		return Math.abs(x) < epsilon;
	}
	
	/** Magnitude response of the second-order low-pass at frequency f.
	 * */
	private double getLPF(final double f) {
		
		// With x = f/freq this is 1/sqrt((1-x²)² + (x/Q)²); at f = freq the first term vanishes
		// and the result is Q, e.g. 1.41 for the default.
		double A =  Math.sqrt(1 / (
				
				Math.pow(1 - Math.pow(f / this.freq, 2), 2) 
			  + Math.pow( f / ( this.freq * this.qfac ) , 2)
				
				));
		
		return A;
	}
	
	private double getHPF(final double f) {
		
		// With x = f/freq the square root equals x²·sqrt(D) and the divisor is D = (1-x²)² +
		// (x/Q)², so the gain is x²/sqrt(D); at f = freq that is Q, and it falls toward 0 as f
		// approaches 0.
		double A =  Math.sqrt( 
				
				Math.pow(Math.pow( f / this.freq, 4) - Math.pow( f / this.freq, 2), 2) 
			  + Math.pow(f / this.freq, 6) / Math.pow(this.qfac, 2)
				
				)/
				(
			    Math.pow(1 - Math.pow( f / this.freq, 2) , 2)
			  + Math.pow(f / ( this.qfac *this.freq), 2)
			  
				);
		
		return A;
	}
	
	private double getPeakingEQ(final double f) {
		
		// A = 10^(dB/40), so A² is the linear peak gain. At f = freq the (1-x²) terms vanish,
		// giving A1 = 1/Q² and A2 = 1/(A²Q²), so the result is A²; +6 dB gives about 2.0.
		double A = Math.pow(10, this.dbVolume / 40);
		
		double A1 = 
				  Math.sqrt(
					  Math.pow(Math.pow(1 - Math.pow( f / this.freq, 2), 2) + Math.pow( f / ( this.qfac * this.freq), 2), 2)
					+ Math.pow(
							( 1 - Math.pow( f / this.freq, 2) ) * 
							(A*f/(this.qfac*this.freq) - (f/( A*this.qfac*this.freq)) ) , 2)
						);
		
		double A2 = Math.pow(1 - Math.pow( f / this.freq, 2) , 2)
				+ Math.pow( f / (A * this.qfac * this.freq), 2);
		
		return A1 / A2;
	}


	/**
	 * Returns 1 for a disabled section, a first-order section, NO_FILTER, and ALLPASS_FILTER
	 * (through the default branch); the other second-order types use the helpers above.
	 */
	public double getAFR(final double f) {
		
		if(this.enabled == false)
			return 1;
		
		if(this.order == BIQUAD_ORDER_2) {
			
			switch (this.type) {
				
				case NO_FILTER:
					return 1;
		
				case HIGHPASS_FILTER:
					return getHPF(f);
		
				case LOWPASS_FILTER:
					return getLPF(f);
				
				case PARAMETRIC_FILTER:
					return getPeakingEQ(f);
				
				default:
					return 1;
			}
			
		} else 
			return 1;
	}
	
	/**
	 * Copies everything except the address. setEnabled runs first, so any reset it does is
	 * overwritten by the copied values. Borders are copied before the values so that the setters
	 * clamp against the new borders.
	 */
	public void setBiquad(final DspBiquad db) {
		
		if(db == null)
			return;
		
		this.setEnabled(db.getEnabled());
		this.setBorderFreq(db.getMaxFreq(), db.getMinFreq());
		this.setBorderQfac(db.getMaxQfac(), db.getMinQfac());
		this.setBorderDbVolume(db.getMaxDbVolume(), db.getMinDbVolume());
		this.setOrder(db.getOrder());
		this.setType(db.getType());
		this.setFreq(db.getFreq());
		this.setQfac(db.getQfac());
		this.setDbVolume(db.getDbVolume());	
	}
	
	public void setBorderFreq(final int maxFreq, final int minFreq) {
		
		this.maxFreq = maxFreq;
		this.minFreq = minFreq;
	}
	
	public int getMaxFreq() {
		
		return this.maxFreq;
	}
	
	public int getMinFreq() {
		
		return this.minFreq;
	}
	
	public void setBorderQfac(final double maxQfac, final double minQfac) {
		
		this.maxQfac = maxQfac;
		this.minQfac = minQfac;
	}
	
	public double getMaxQfac() {
		
		return this.maxQfac;
	}
	
	public double getMinQfac() {
		
		return this.minQfac;
	}

	public void setBorderDbVolume(final double maxDbVolume, final double minDbVolume) {
		
		this.maxDbVolume = maxDbVolume;
		this.minDbVolume = minDbVolume;
	}
	
	public double getMaxDbVolume() {
		
		return this.maxDbVolume;
	}
	
	public double getMinDbVolume() {
		
		return this.minDbVolume;
	}
	
	public void setBorder(final int maxFreq, final int minFreq, final double maxQfac, final double minQfac, 
			final double maxDbVolume, final double minDbVolume) {
		
		this.setBorderFreq(maxFreq, minFreq);
		this.setBorderQfac(maxQfac, minQfac);
		this.setBorderDbVolume(maxDbVolume, minDbVolume);
	}

	/**
	 * Values below 0 become 0 and values above 1 become 1, so 5 becomes BIQUAD_ORDER_2.
	 */
	public void setOrder(byte order) {
		
		if(order < 0)
			order = 0;
		else if(order > 1)
			order = 1;		
		
		this.order = order;
	}

	public byte getOrder() {
		
		return this.order;
	}

	public void setType(byte type) {
		
		if(type < 0) 
			type = 0;
		else if(type > 4)
			type = 4;
		
		this.type = type;
	}

	public byte getType() {
		
		return this.type;
	}

	/**
	 * Clamps against the current borders; if minFreq exceeds maxFreq, the lower check runs last
	 * and wins.
	 */
	public void setFreq(int freq) {
		
		this.freq = freq;
		
		if(this.freq > this.maxFreq)
			this.freq = this.maxFreq;
		
		if(this.freq < this.minFreq)
			this.freq = this.minFreq;
	}

	public int getFreq() {
		
		return this.freq;
	}
	
	/**
	 * Logarithmic mapping: with the default borders 10..10000 Hz, f = 0.5 gives 10^(0.5·3 + 1) ≈
	 * 316 Hz after int truncation. The result is written directly, not through setFreq.
	 */
	public void setFreqPercent(double f) {
		
		if(f > 1)
			f = 1;
		else if(f < 0)
			f = 0;
		
		this.freq = (int)Math.pow(10, f * (Math.log10(this.maxFreq) - Math.log10(this.minFreq)) + Math.log10(this.minFreq) );
	}
	
	/**
	 * Inverse of setFreqPercent: 316 Hz gives about 0.4999, since the truncation loses a little.
	 */
	public double getFreqPercent() {
		
		return (Math.log10(this.freq) - Math.log10(this.minFreq) ) / (Math.log10(this.maxFreq) - Math.log10(this.minFreq));
	}
	
	/**
	 * Linear mapping; with the default Q borders 0.1..10, 0.5 gives 5.05.
	 */
	public void setQfacPercent(double f) {
		
		if(f > 1)
			f = 1;
		else if (f < 0)
			f = 0;
		
		this.qfac = this.minQfac + f * (this.maxQfac - this.minQfac);
	}
	
	/**
	 * Falls outside 0..1 when qfac was set outside the borders by the constructor or by
	 * importFromData.
	 */
	public double getQfacPercent() {
		
		return (this.qfac - this.minQfac) / (this.maxQfac - this.minQfac);
	}
	
	/**
	 * Linear mapping; with the default borders -40..15 dB, 0.5 gives -12.5 dB.
	 */
	public void setDbVolumePercent(double f) {
		
		if(f > 1)
			f = 1;
		else if (f < 0)
			f = 0;
		
		this.dbVolume = this.minDbVolume + f * (this.maxDbVolume - this.minDbVolume);
	}
	
	public double getDbVolumePercent() {
		
		return (this.dbVolume - this.minDbVolume) / (this.maxDbVolume - this.minDbVolume);
	}

	public void setQfac(double Qfac) {
		
		this.qfac = Qfac;	
		
		if(this.qfac > this.maxQfac) 
			this.qfac = this.maxQfac;
		
		if(this.qfac < this.minQfac)
			this.qfac = this.minQfac;
	}

	public double getQfac() {
		
		return this.qfac;
	}

	public void setDbVolume(double dbVolume) {
		
		this.dbVolume = dbVolume;
		
		if(this.dbVolume > this.maxDbVolume)
			this.dbVolume = this.maxDbVolume;
		
		if(this.dbVolume < this.minDbVolume)
			this.dbVolume = this.minDbVolume;
	}

	public double getDbVolume() {
		
		return this.dbVolume;
	}

	public void setDspAddress(int DspAddress) {
		
		this.dspAddress = DspAddress;
	}

	public int getDspAddress() {
		
		return this.dspAddress;
	}

	/**
	 * Disabling resets freq, qfac and dbVolume to the constructor defaults without clamping, while
	 * enabling leaves them as they are.
	 */
	public void setEnabled(boolean enabled) {
		
		this.enabled = enabled;
		
		if(enabled == false) {
			
			freq = 100;
			qfac = 1.41;
			dbVolume = 0;
		}
	}

	public boolean getEnabled() {
		
		return this.enabled;
	}
	
	/**
	 * Needs a gain beyond ±0.01 dB, so an enabled high- or low-pass, whose coefficients ignore
	 * dbVolume, counts as active only when dbVolume is nonzero.
	 */
	public boolean isActive() {
		
		return this.enabled && ((Math.abs(this.getDbVolume()) > 0.01));
	}
	
	/**
	 * 1000 Hz, Q 1.41, +6 dB gives "1000Hz Q:1.41 dB: 6.0". At -3 dB the minus sign takes the
	 * space's place ("dB:-3.0"), and gains under 0.1 dB in magnitude print as 0.0.
	 */
	public String getInfo() {
		
		if(this.enabled == true) {
			
			double dbV = 0;
			
			if(Math.abs(this.dbVolume) < 0.1)
				dbV = 0;
			else
				dbV = this.dbVolume;
			
			String st = (dbV < 0) ? " dB:" : " dB: ";
			
			return (Integer.toString(this.freq) + "Hz" + " Q:" + String.format("%.2f", this.qfac) + 
					st + String.format("%.1f", dbV)); 
		}
		else
			return "Biquad disabled.";
	}
	
	/**
	 * Packs 11 bytes, low byte first for each 16-bit field: address, order, type, qfac via
	 * BinaryOperation.doubleTo88, freq, dbVolume the same way, then a zero byte. Only the low 16
	 * bits of address and freq are sent.
	 */
	public void sendToDsp(final boolean isNeedWriteResponse) {
		
		byte TYPE = (this.enabled == false) ? NO_FILTER : this.type;
			
		byte[] data = new byte[] {
				(byte) (this.dspAddress 							& 0xff),
				(byte) ((this.dspAddress 				>> (8*1)) 	& 0xff),
				
				(byte) (this.order),
				(byte) (TYPE),
				
				(byte) ( (BinaryOperation.doubleTo88(this.qfac)) 		& 0xff),
				(byte) ( (BinaryOperation.doubleTo88(this.qfac)) >> (8*1) 	& 0xff),
				
				(byte) (this.freq 										& 0xff),
				(byte) ((this.freq 						>> (8*1)) 		& 0xff),
				
				(byte) ( (BinaryOperation.doubleTo88(this.dbVolume)) 		& 0xff),
				(byte) ( (BinaryOperation.doubleTo88(this.dbVolume)) >> (8*1) 	& 0xff),
				
				(byte) (0)
		};
		
		DspControl.getInstance().sendDataToDsp(data, isNeedWriteResponse);
	}
	
	public byte[] getBinary() {
		
        // FS acts as the sample rate, so w0 = 2·pi·freq/FS is the normalized angular frequency
        // every branch uses.
        final float Fs = FS;
        
        final float f0 = this.freq;
        
        final double w0 = 2 * Math.PI * f0 / Fs;
        
	    byte TYPE =  (this.enabled == false) ? NO_FILTER : this.type;
        
        // b0 = 1 with all others 0 passes the signal unchanged; importFromData reads this same
        // pattern as a disabled section.
        double b0 = 1;
        double b1 = 0;
        double b2 = 0;
        double a1 = 0;
        double a2 = 0;
	    
	    if(this.order == BIQUAD_ORDER_2) {
	                
	        double sn = Math.sin(w0);
	        double cs = Math.cos(w0);
	        // alpha = sin(w0)/(2Q) sets the bandwidth; each case divides by its own a0, which is 1
	        // + alpha except in the peaking case, where it is 1 + alpha/A.
	        double alpha = sn / (2 * this.qfac);
	        
	        // Coefficients are normalized by a0; a1 and a2 are stored with inverted sign.
	        switch (TYPE) {
				
	            case NO_FILTER:     
	            {
	               b0 = 1;
                   b1 = 0;
                   b2 = 0;
                   a1 = 0;
                   a2 = 0;
                   break;
	            } 
	            
	            case HIGHPASS_FILTER: // HPF
	            {
	               double norm = 1 + alpha;
	               a1 = 2 * cs / norm;
	               a2 = (1 - alpha) / -norm;
	               b0 = (1 + cs) / (2 * norm);
	               b1 = -(1 + cs) / norm;
	               b2 = b0;
	               break;
	            } 
	        
	            case LOWPASS_FILTER: // LPF
	            {
	               double norm = 1 + alpha;
	               a1 = 2 * cs / norm;
	               a2 = (1 - alpha) / -norm;
	               b0 = (1 - cs) / (2 * norm);
	               b1 = (1 - cs) / norm;
	               b2 = b0;
	               break;
	            } 
	            
	            case PARAMETRIC_FILTER: // peaking EQ
	            {
	                // A boost raises the numerator through alpha·A and lowers the denominator
	                // through alpha/A; at 0 dB (A = 1) the numerator and denominator match, so the
	                // response is flat.
	                double A = Math.pow(10, this.dbVolume / 40);
	                double alphaDivA = alpha / A;
	                double alphaMulA = alpha * A;
	                double norm = 1 + alphaDivA;
	                
	                b0 = (1 + alphaMulA) / norm;
	                b1 = -2 * cs / norm;
	                b2 = (1 - alphaMulA) / norm;
	                a1 = 2 * cs / norm;
	                a2 = (1 - alphaDivA) / -norm;
	                break;
	            } 
	               
	            case ALLPASS_FILTER:
	            {
	               double norm = 1 + alpha;
	               b0 = (1 - alpha) / norm;
	               b1 = -2 * cs / norm;
	               b2 = (1 + alpha) / norm;
                   a1 = 2 * cs / norm;
                   a2 = (1 - alpha) / -norm;
                   break;
	            } 
	            
	            // Only reachable with a type outside 0..4, which setType does not allow; the
	            // caller then gets null instead of records.
	            default:
	            	return null;
	        }  
	        
	    }
	    else { // first-order sections
        	
	      	// Unlike the second-order switch, this one has no PARAMETRIC_FILTER case, so that type
	      	// returns null here.
	      	switch (TYPE) {
	      	
	            case NO_FILTER:     
	            {
	               b0 = 1;
                   b1 = 0;
                   b2 = 0;
                   a1 = 0;
                   a2 = 0;
                   break;
	            } 
	            
	            case HIGHPASS_FILTER: // HPF
	            {
	               // The first-order pole is 2.7^(-w0); importFromData undoes it with a log base
	               // 2.7, so both places must use the same base.
	               b0 = Math.pow(2.7, -w0);
	               b1 = -b0;
	               b2 = 0;
	               a1 = b0;
	               a2 = 0;
	               break;
	            } 
	        
	            case LOWPASS_FILTER: // LPF
	            {
	               a1 = Math.pow(2.7, -w0);
	               b0 = 1 - a1;
	               b1 = 0;
	               a2 = 0;
	               b2 = 0;
	               break;
	            } 
	               
	            case ALLPASS_FILTER:
	            {
	               a1 = Math.pow(2.7, -w0);
	               b0 = -a1;
	               b1 = 1;
	               b2 = 0;
	               a2 = 0;
                   break;
	            } 
	            
	            default:
	            	return null;
	      	}
	    }

	        // Five records: 2-byte address followed by a 4-byte coefficient.
	        byte[] data = new byte[5*6];
	        // Record k sits at byte offset 6·k with address dspAddress+k, in the order b0, b1, b2,
	        // a1, a2; address 100 therefore fills addresses 100 to 104.
	        System.arraycopy(BinaryOperation.int16ToByteArray2(this.dspAddress + 0), 0,  data, 0*6, 2);
	        System.arraycopy(BinaryOperation.doubleTo523B(b0 ),   				 		0,  data, (0*6) + 2, 4);
	        System.arraycopy(BinaryOperation.int16ToByteArray2(this.dspAddress + 1), 0,  data, 1*6, 2);
	        System.arraycopy(BinaryOperation.doubleTo523B(b1 ),						 	0,  data, (1*6) + 2, 4);
	        System.arraycopy(BinaryOperation.int16ToByteArray2(this.dspAddress + 2), 0,  data, 2*6, 2);
	        System.arraycopy(BinaryOperation.doubleTo523B(b2 ),                   		0,  data, (2*6) + 2, 4);
	        System.arraycopy(BinaryOperation.int16ToByteArray2(this.dspAddress + 3), 0,  data, 3*6, 2);
	        System.arraycopy(BinaryOperation.doubleTo523B( (a1) ), 						0,  data, (3*6) + 2, 4);
	        System.arraycopy(BinaryOperation.int16ToByteArray2(this.dspAddress + 4), 0,  data, 4*6, 2);
	        System.arraycopy(BinaryOperation.doubleTo523B(a2 ),							0,  data, (4*6) + 2, 4);
	        
	        return data;
	}
	
    /**
     * Restores the filter parameters from coefficient records (2-byte address, 4-byte value).
     * 
     * @param data
     * @return false if a coefficient is missing or the coefficients cannot be converted.
     */
	public boolean importFromData(final byte[] data) {
		
		double b0,b1,b2,a1,a2;
		b0 = b1 = b2 = a1 = a2 = 0;

	    // Counts the coefficients still expected. Any record addressed dspAddress..dspAddress+4
	    // decrements it, a repeated address included, and the scan stops once it reaches 0.
	    int unrecord = 5;
	    
	    byte[] valueByte = null;
	    
	    int index = 0;
	    
	    while(  (index < data.length) && unrecord > 0  ) {
	    		    	
	    	// The address is read high byte first (ByteBuffer's default big-endian order) as a
	    	// signed short, then compared with dspAddress+k.
	    	ByteBuffer bb = ByteBuffer.allocate(2);
	    	bb.put(data[index + 0]);
	    	bb.put(data[index + 1]);
	    	((Buffer) bb).flip();
	    	
	    	short sh = bb.getShort();
	    	
	    	// data is expected to hold whole 6-byte records; records whose address is outside the
	    	// section's five are skipped.
	    	valueByte = Arrays.copyOfRange(data, index + 2, index + 6);
	    	
	    	index += 6;
	    	
        	if (sh == this.dspAddress + 0 ) {
        		b0 = BinaryOperation.doubleFrom523B(valueByte);
        		unrecord--;
        	}
        	
        	if (sh == this.dspAddress + 1 ) {
        		b1 = BinaryOperation.doubleFrom523B(valueByte);
        		unrecord--;
        	}
        	
        	if (sh == this.dspAddress + 2 ) {
        		b2 = BinaryOperation.doubleFrom523B(valueByte);
        		unrecord--;
        	}
        	
        	if (sh == this.dspAddress + 3 ) {
        		a1 = BinaryOperation.doubleFrom523B(valueByte);
        		unrecord--;
        	}
        	
        	if (sh == this.dspAddress + 4 ) {
        		a2 = BinaryOperation.doubleFrom523B(valueByte);
        		unrecord--;
        	}
	    	
	    }
	    
		if( unrecord <= 0) {
			
			// Identity coefficients within 0.02 mean a bypassed section: it is marked disabled,
			// and freq, qfac and dbVolume are left as they were.
			if( this.isDoubleEqual(b0, 1) &&
				this.isDoubleEqual(b1, 0) &&
				this.isDoubleEqual(b2, 0) &&
				this.isDoubleEqual(a1, 0) &&
				this.isDoubleEqual(a2, 0) ) {
					this.enabled = false;
					Log.d(TAG, "import biquad. enabled==false");
					return true;
			}
			else
				this.enabled = true;			
	    }
		else
			return false;
	    
	    // The stored order and type choose the inversion; the coefficients are not used to detect
	    // the type, so both must already match the data.
	    if(this.order == BIQUAD_ORDER_2) {
	    	
	    	double  cosW0 	= 0;
	    	double 	w0		= 0;
	    	double 	Fs 		= FS;
	    	double 	Fr 		= 0;
	    	double 	Qf 		= 0;
	    	double 	Vol		= 0;
	    	
	    	switch (type) {
	    	
		    	// A NO_FILTER section with non-identity coefficients reports failure, though
		    	// enabled has already been set true.
		    	case NO_FILTER: // "no filter"
		    		return false;
		    		
		    	case HIGHPASS_FILTER: // "High pass filter"
		    		
		    		// For a high-pass, b1·2/a1 = -(1+cos w0)/cos w0, so adding 1 gives -1/cos w0
		    		// and acos(-1/cosW0) recovers w0; a value strictly between -1 and 1 cannot
		    		// come from this formula.
		    		cosW0 = (b1*2/a1) + 1;
		    		
		    		if( (cosW0 < 1)&&(cosW0 > -1) )
		    			return false;
		    			
		    		w0 = Math.acos(-1/cosW0);
		    		Fr = Math.round( Fs * w0 / (2 * Math.PI) );
		    		// Since a1 = 2cos w0/(1+alpha), alpha = (2cos w0 - a1)/a1, and Q = sin
		    		// w0/(2·alpha) yields this expression; the all-pass branch uses the same
		    		// relation.
		    		Qf = a1*Math.sin(w0) / (2*( 2 * Math.cos(w0) - a1));
		    		
		    		Log.d(TAG, "Fr comp "+freq+"=="+Fr);
			    	Log.d(TAG, "Qf comp "+qfac+"=="+Qf);
		    		
		    		this.freq = (int)Fr;
		    		this.qfac = Qf;
		    		
		    		break;
		    	
		    	case LOWPASS_FILTER: // "Low pass filter"
		    		
		    		// For a low-pass, b1·2/a1 + 1 = 1/cos w0, hence acos(1/cosW0).
		    		cosW0 = (b1*2/a1) + 1;
		    		
		    		if( (cosW0 < 1)&&(cosW0 > -1) )
		    			return false;
		    			
		    		w0 = Math.acos(1/cosW0);
		    		Fr = Math.round(Fs * w0 / (2 * Math.PI));
		    		Qf =  a1*Math.sin(w0) / (2*( 2 * Math.cos(w0) - a1));
		    		
		    		Log.d(TAG, "Fr comp "+freq+"=="+Fr);
			    	Log.d(TAG, "Qf comp "+qfac+"=="+Qf);
		    		
		    		this.freq = (int)Fr;
		    		this.qfac = Qf;
		    		
		    		break;
		    		
		    	case PARAMETRIC_FILTER:         // "Peaking eq"
		    		
		    		// b0 + b2 = 2/a0 and a1 = 2cos w0/a0, so their ratio is cos w0 itself.
		    		cosW0 = a1/(b2 + b0);
		    		
		    		if( (cosW0 > 1)||(cosW0 < -1) )
		    			return false;
		    		
		    		w0  = Math.acos(cosW0);
		    		Fr  = Math.round(Fs * w0 / (2 * Math.PI));
		    		// The ratio works out to A², e.g. 1.995 for +6 dB; the square root gives A =
		    		// 1.413, and 40·log10(A) returns 6.0 dB.
		    		double A = ( 2*b0*Math.cos(w0) - a1 )/ ( 2 * Math.cos(w0) - a1 );
		    		
		    		if(A < 0)
		    			return false;
		    		
		    		A = Math.sqrt(A);
		    		Vol = 40 * Math.log10(A);
		    		// 2cos w0/a1 - 1 equals alpha/A, so multiplying back by A leaves Q = sin
		    		// w0/(2·alpha).
		    		Qf  = Math.sin(w0) / (2*( 2*Math.cos(w0)/a1 - 1 )*A);
		    		
		    		Log.d(TAG, "Fr comp "+freq+"=="+Fr);
		    		Log.d(TAG, "Qf comp "+qfac+"=="+Qf);
		    		Log.d(TAG, "Vol1 comp "+dbVolume+"=="+Vol);
		    		
		    		// Recovered values bypass the setters, so they may fall outside the borders;
		    		// freq is rounded to whole hertz.
		    		this.qfac 		= Qf;
		    		this.freq 		= (int)Fr;
		    		this.dbVolume 	= Vol;
		    		
		    		break;
		    		
		    	case ALLPASS_FILTER: // "Allpass"
		    		
		    		// b0 + 1 = 2/(1+alpha), so a1/(b0 + 1) is cos w0.
		    		cosW0 = a1/(b0 + 1f);
		    		
		    		if( (cosW0 > 1)||(cosW0 < -1) )
		    			return false; // Error
		    		
		    		w0 = Math.acos(cosW0);
		    		Fr = Math.round( Fs * w0/(2*Math.PI) );	    		
		    		Qf = ( a1 * Math.sin(w0) ) / ( 4 * Math.cos(w0) - 2*a1 );
		    		
		    		Log.d(TAG, "Fr comp "+this.freq+"=="+Fr);
		    		Log.d(TAG, "Qf comp "+this.qfac+"=="+Qf);
			    		
		    		this.freq 	= (int)Fr;
		    		this.qfac 	= Qf;
		
		    		break;
		
		    	default:
		    		break;
	    	
	    	}
	    }
	    else { // first-order sections
	    	
	    	// getBinary writes a1 as the pole 2.7^(-w0), which is positive; its log base 2.7 gives
	    	// -w0. Only freq is recovered, since first order has no Q or gain here.
	    	if(a1 <= 0)
	    		return false; // Error
	    	
	    	double 	Fs = FS;
	    	
	    	double	w0 = -Math.log10(a1) / Math.log10(2.7);
	    	double 	Fr = Math.round( (Fs * w0) / (2 * Math.PI) );
	    	
	    	this.freq = (int)Fr;
	    }

		return true;
	}
	
	/**
	 * Writes the borders before the values, so importFromXml's setters clamp against the loaded
	 * borders. The address travels as the DspAddress attribute of the DspBiquad element.
	 */
	@Override
	public XmlData toXmlData() {
		
		XmlData xmlData = new XmlData();
		
		xmlData.addXmlElement("MaxFreq", this.maxFreq);
		xmlData.addXmlElement("MinFreq", this.minFreq);
		
		xmlData.addXmlElement("MaxQfac", this.maxQfac);
		xmlData.addXmlElement("MinQfac", this.minQfac);
		
		xmlData.addXmlElement("MaxDbVolume", this.maxDbVolume);
		xmlData.addXmlElement("MinDbVolume", this.minDbVolume);
		
		xmlData.addXmlElement("Enabled", this.enabled);
		xmlData.addXmlElement("Order", this.order);
		xmlData.addXmlElement("Type", this.type);
		
		xmlData.addXmlElement("Freq", this.freq);
		xmlData.addXmlElement("Qfac", this.qfac);
		xmlData.addXmlElement("DbVolume", this.dbVolume);
		
		XmlData value = new XmlData();
		
		HashMap<String, String> hashMap = new HashMap<String, String>();
		hashMap.put("DspAddress", Integer.toString(this.dspAddress));
		
		value.addXmlElement("DspBiquad", xmlData, hashMap);
		
		return value;
	}
	
	
	/**
	 * Reads until the closing DspBiquad tag or the end of the document, and succeeds only on
	 * exactly twelve matched values, repeated keys counted each time. Values pass through the
	 * setters, so element order matters: Enabled = false resets freq, qfac and dbVolume, and a
	 * value clamps against the borders read so far. The DspAddress attribute is not read.
	 */
	@Override
	public boolean importFromXml(XmlPullParser parser) throws XmlPullParserException, IOException {
		
		String key = null;
		
		int importedValue = 0;
		int event = 0;
		
		do {
			
			event = parser.next();
			
			if(parser.getEventType() == XmlPullParser.START_TAG) {
				
				 key = parser.getName();
			}
			// Clearing the key on every end tag keeps whitespace text between elements from being
			// taken as a value.
			if(parser.getEventType() == XmlPullParser.END_TAG) {
				
				if(parser.getName().equals("DspBiquad"))
					break;
				else
					key = null;
			}
			if(parser.getEventType() == XmlPullParser.TEXT) {
				
				String value = parser.getText();
				
				if((key != null)&&(value != null)) {
					
					if(key.equals("Enabled")) {
						
						// Any text other than exactly "true" disables the section.
						this.setEnabled(value.equals("true") ? true : false);
							importedValue++;		
					}
					
					if(key.equals("Order")) {
						
						this.setOrder(Byte.parseByte(value));
							importedValue++;	
					}
					
					if(key.equals("Type")) {
						
						this.setType(Byte.parseByte(value));
							importedValue++;	
					}
					
					if(key.equals("Freq")) {
						
						this.setFreq(Integer.parseInt(value));
							importedValue++;	
					}
					
					if(key.equals("Qfac")) {
						
						this.setQfac(Double.parseDouble(value));
							importedValue++;	
					}
					
					if(key.equals("DbVolume")) {
						
						this.setDbVolume(Double.parseDouble(value));
							importedValue++;	
					}
					
					if(key.equals("MaxFreq")) {
						
						this.maxFreq = Integer.parseInt(value);
							importedValue++;	
					}
					
					if(key.equals("MinFreq")) {
						
						this.minFreq = Integer.parseInt(value);
							importedValue++;	
					}
					
					if(key.equals("MaxQfac")) {
						
						this.maxQfac = Double.parseDouble(value);
							importedValue++;	
					}
					
					if(key.equals("MinQfac")) {
						
						this.minQfac = Double.parseDouble(value);
							importedValue++;	
					}
					
					if(key.equals("MaxDbVolume")) {
						
						this.maxDbVolume = Double.parseDouble(value);
							importedValue++;	
					}
					
					if(key.equals("MinDbVolume")) {
						
						this.minDbVolume = Double.parseDouble(value);
							importedValue++;	
					}
				}
			}
			
		} while(event != XmlPullParser.END_DOCUMENT);
		
		if(importedValue != 12) {
			Log.d(TAG, "DspBiquad="+Integer.toString(this.dspAddress)+". Import from xml is not success.");
			return false;
		}
		else {
			
			Log.d(TAG, getInfo());			
			return true;
		}
	}
	
	
	/**
	 * Clones this section and changes every field of the copy directly, bypassing the clamping
	 * setters. This object is not modified, the copy goes out of scope after the log line, and a
	 * clone failure is only printed.
	 */
	public void test() {
		
		DspBiquad biquad;
		
		try {
			biquad = this.clone();
			
			biquad.enabled = false;
				biquad.dspAddress = this.dspAddress + 1;
				biquad.order = (byte) (this.order + 1);
				biquad.type = (byte) (this.type + 1);
				biquad.freq = this.freq + 1;
				biquad.qfac = this.qfac + 1;
				biquad.dbVolume = this.dbVolume + 1;
			
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		
		Log.d(TAG, "finish test");
	}


}
