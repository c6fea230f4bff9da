/*
 * Holds an ordered list of DspBiquad filters that act as one DSP element. Most element operations
 * run over every biquad in list order, while the container's address, also written to XML, is
 * taken from the first biquad. Disabling first saves a cloned snapshot in tempBiquadContainer and
 * then clears the enabled flags. setEnabledWithRestore(true) copies that snapshot back and resends
 * the active biquads, so a restore only has something to restore after a disable. XML import
 * matches nested DspBiquad elements to biquads by DspAddress.
 */
package com.dramedex.dsp_elements;

import android.util.Log;

import com.dramedex.xml.XmlData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DspBiquadContainer extends ArrayList<DspBiquad> 
        implements DspElementInterface, Cloneable {

	private static final String TAG = "DrameDex_DspElement";

	private DspBiquadContainer tempBiquadContainer = null;
	
	@Override
	public DspBiquadContainer clone() {
		// super.clone copies the list shallowly, so the loop replaces each slot with a cloned
		// biquad and the copy shares no biquad state with this list. If a clone throws, the slots
		// from that index on still hold the shared biquads.
		DspBiquadContainer result = (DspBiquadContainer) super.clone();
		// The copy starts without a snapshot, so snapshots don't chain.
		result.tempBiquadContainer = null;
        int i = 0;
        try {
            for(i=0; i<this.size(); i++) {
                result.set(i, this.get(i).clone());
            }
        } catch (CloneNotSupportedException e) {
            Log.d(TAG, "DspBiquadContainer.clone() exception.");
        }
        return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DspBiquadContainer) {
			DspBiquadContainer obj = (DspBiquadContainer) o;
			// Uses ArrayList.equals, so two containers are equal when they hold equal biquads in
			// the same order; the snapshot is not compared.
			if (super.equals(obj)) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		// Equal containers have the same length; DspBiquad.equals allows a tolerance, so no
		// biquad value goes in.
		return this.size();
	}
	
	@Override
	public int getDspAddress() {
		// Needs a non-empty list: on an empty container get(0) throws IndexOutOfBoundsException,
		// here and in toXmlData.
		return this.get(0).getDspAddress();
	}

	@Override
	public String getInfo() {
		return "BiquadContainer length = " + Integer.toString(this.size());
	}

	@Override
	public void sendToDsp(boolean isNeedWriteResponse) {
		for (int n=0; n<this.size(); n++) {
			this.get(n).sendToDsp(isNeedWriteResponse);
		}
	}

	@Override
	public byte[] getBinary() {
		byte[] result = new byte[0];
		for (int n=0; n<this.size(); n++) {
			result = BinaryOperation.concatData(result, this.get(n).getBinary());
		}
		return result;
	}

	@Override
	public boolean importFromData(byte[] data) {
		// Every biquad scans the same data array for its own records. The first biquad that fails
		// stops the import, and the biquads before it keep their newly imported values.
		for (int n=0; n<this.size(); n++) {
			if (this.get(n).importFromData(data) == false) {
				return false;
			}
		}
		Log.d(TAG, "import biquad container.");		
		return true;
	}

	public boolean isEnabled() {
		for (int n=0; n<this.size(); n++) {
			if (this.get(n).getEnabled() == true) {
				return true;
			}
		}
		return false;
	}
	
    public boolean isActive() {
        for (int n=0; n<this.size(); n++) {
            if (this.get(n).isActive() == true) {
                return true;
            }
        }
        return false;
    }
	
    public void setEnabledWithRestore(boolean enabled) {
    	// The snapshot is reused only when enabling and the snapshot still matches
    	// this list in length. Otherwise this disables the biquads and takes a fresh snapshot.
    	if ((enabled == true) && (tempBiquadContainer != null) && (tempBiquadContainer.size() == this.size())) {
    		for (int n=0; n<this.size(); n++) {
    			DspBiquad biquad = this.get(n);
    			DspBiquad tempBiquad = tempBiquadContainer.get(n);
    			if (tempBiquad != null) {
	    			biquad.setBiquad(tempBiquad);
	            	if (biquad.isActive()) {
	            		biquad.sendToDsp(true);
	            	}
    			}
    		}
    	} else {
    		setEnabled(false);
    	}
    }
    
	public void setEnabled(boolean value) {
		if (value == true) {
			for (int n=0; n<this.size(); n++) {
				DspBiquad biquad = this.get(n);
                // Biquads whose gain is within 0.01 dB of zero are left untouched: they are
                // neither enabled nor sent.
                if (Math.abs(biquad.getDbVolume()) > 0.01) {
                	biquad.setEnabled(value);
                	biquad.sendToDsp(true);
                }
			}
		} else {
			// The snapshot is taken before any flag changes, so a later
			// setEnabledWithRestore(true) restores the settings as they were at the most recent
			// disable.
			tempBiquadContainer = this.clone();
			for (int n=0; n<this.size(); n++) {
				DspBiquad biquad = this.get(n);
				// Only biquads that were enabled with non-negligible gain are sent, because only
				// they change what the DSP does. The others just have their flag cleared locally.
				if ((biquad.getEnabled() == true) && (Math.abs(biquad.getDbVolume()) > 0.01)) {
					biquad.setEnabled(value);
					biquad.sendToDsp(true);
				} else {
					biquad.setEnabled(value);
				}
			}
		}
	}

	public DspBiquad getFirstDisableBiquad() {
		for (int n=0; n<this.size(); n++) {
			if (this.get(n).getEnabled() == false) {
				return this.get(n);
			}
		}
		return null;
	}
	
	@Override
	public XmlData toXmlData() {
		XmlData xmlData = new XmlData();
		for (int n=0; n<this.size(); n++) {
			xmlData.addXmlData(this.get(n).toXmlData());
		}
		XmlData result = new XmlData();
		int dspAddress = this.get(0).getDspAddress();
        Map <String,String> attributes = new HashMap<String, String>();
        attributes.put("DspAddress", Integer.toString(dspAddress));
		result.addXmlElement("DspBiquadContainer", xmlData, attributes);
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
                // Each DspBiquad element goes to every biquad with the same address, which reads
                // its own parameters from the parser. An element without DspAddress is skipped,
                // and a non-numeric one makes Integer.parseInt throw NumberFormatException.
                if (currentTag.equals("DspBiquad")) {
                	String intString = parser.getAttributeValue(null, "DspAddress");
					if (intString != null) {
						int dspAddress = Integer.parseInt(intString);
						for (int n=0; n<this.size(); n++) {
							if (this.get(n).getDspAddress() == dspAddress) {
								if (this.get(n).importFromXml(parser) == true) {
									loadParameters++;
								}
							}
						}
					}
                }
            }
            if (parser.getEventType() == parser.END_TAG) {
                currentTag = parser.getName();
                if (currentTag.equals("DspBiquadContainer")) {
                	break;
                }
            }
            if (parser.getEventType() == parser.END_DOCUMENT) {
            	break;
            }
		}
		// Success needs one successful import per biquad. With three biquads and only two matching
		// elements, loadParameters is 2 and the result is false, though those two biquads keep the
		// values they loaded.
		if (loadParameters != this.size()) {
			Log.d(TAG, "DspBiquadContainer. Import from xml is not success.");
			return false;
		} else {
			return true;
		}
	}

}
