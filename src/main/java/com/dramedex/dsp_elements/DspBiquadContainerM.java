/*
 * Wraps a private list of DspBiquad filters and exposes only the list operations it needs. It acts
 * as one DSP element whose operations run over the biquads in order, with the first biquad's
 * address standing for the whole container. Disabling fills tempBiquads with clones of the current
 * biquads before clearing their enabled flags. setEnabledWithRestore(true) copies those clones
 * back and resends the active biquads, but only while the snapshot has the same length as the
 * list. getAFR combines the biquads' responses by multiplication, and XML import matches nested
 * DspBiquad elements by DspAddress.
 */
package com.dramedex.dsp_elements;

import android.util.Log;

import com.dramedex.xml.XmlData;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DspBiquadContainerM implements DspElementInterface, Cloneable, Serializable { 

	private static final String TAG = "DrameDex_DspElement";

	private ArrayList<DspBiquad> biquads;
	/**
	 * Snapshot taken by setEnabled(false). It is null until the first disable and is not carried
	 * over by clone.
	 */
	private ArrayList<DspBiquad> tempBiquads;
		
	public DspBiquadContainerM() {
		this.biquads = new ArrayList<DspBiquad>();
	}
	
	// List wrapper 
    public int size() {
		return  this.biquads.size();
	}
	
	public void add(DspBiquad biquad) {
		this.biquads.add(biquad);		
	}
	
	public DspBiquad get(int index) {
	    return this.biquads.get(index);
	}
	
	public int indexOf(DspBiquad o) {
		return this.biquads.indexOf(o);
	}
	
	@Override
	public DspBiquadContainerM clone() {
        // Builds a fresh container holding a clone of each biquad, so no biquad is shared with the
        // copy. If a clone throws, the loop stops and the copy holds only the biquads cloned up to
        // that point.
        DspBiquadContainerM result = new DspBiquadContainerM();
        int i = 0;
        try {
            for(i=0; i<this.biquads.size(); i++) {
            	DspBiquad biquad = this.biquads.get(i);
                result.add(biquad.clone());
            }
        } catch (CloneNotSupportedException e) {
            Log.d(TAG, "DspBiquadContainer.clone() exception.");
        }
        return result;
	}
	
	@Override
	public boolean equals(Object o) {
		if (o instanceof DspBiquadContainerM) {
			DspBiquadContainerM obj = (DspBiquadContainerM)o;
			// Equal when both lists hold equal biquads in the same order; snapshots are ignored.
			if (biquads.equals(obj.biquads)) {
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
	    // Requires at least one biquad: on an empty container get(0) throws
	    // IndexOutOfBoundsException, and toXmlData depends on it too.
	    return get(0).getDspAddress();
	}

	@Override
	public String getInfo() {
		return "BiquadContainer length = " + Integer.toString(this.biquads.size());
	}

	@Override
	public void sendToDsp(boolean isNeedWriteResponse) {
		for (DspBiquad biquad : this.biquads) {
            biquad.sendToDsp(isNeedWriteResponse);
        }
	}

	@Override
	public byte[] getBinary() {
		byte[] result = new byte[0];
		for (DspBiquad biquad : this.biquads) {
            result = BinaryOperation.concatData(result, biquad.getBinary());
        }		
		return result;
	}

	@Override
	public boolean importFromData(byte[] data) {
		// Each biquad scans the whole data array for its own records. The first failure stops the
		// import, and the biquads before it keep their updated values.
		for (DspBiquad biquad : this.biquads) {
            if (biquad.importFromData(data) == false) {
                return false;
            }
        }
		Log.d(TAG, "import biquad container.");		
		return true;
	}

	public boolean isEnabled() {
		for (DspBiquad biquad : this.biquads) {
			if (biquad.getEnabled() == true) {
				return true;
			}
		}
		return false;
	}
	
    public boolean isActive() {
    	for (DspBiquad biquad : this.biquads) {
            if (biquad.isActive() == true) {
                return true;
            }
        }
        return false;
    }
	
    public void setEnabledWithRestore(boolean enabled) {
    	if ((enabled == true) && (this.tempBiquads != null) && (this.tempBiquads.size() == this.biquads.size())) {
            int i = 0;
            for (DspBiquad biquad : this.biquads) {
                // i advances alongside the for-each, so each biquad is paired with the snapshot
                // entry at the same position.
                DspBiquad tempBiquad = this.tempBiquads.get(i);
                if (tempBiquad != null) {
                    biquad.setBiquad(tempBiquad);
                    if (biquad.isActive()) {
                        biquad.sendToDsp(true);
                    }
                }
                i++;
            }
    	} else {
    		setEnabled(false);
    	}
    }
    
	public void setEnabled(boolean value) {
		if (value == true) {
		    for (DspBiquad biquad : this.biquads) {
			    // Biquads within 0.01 dB of zero gain stay as they are and are not sent.
			    if (Math.abs(biquad.getDbVolume()) > 0.01) {
	    	        biquad.setEnabled(value);
	    	        biquad.sendToDsp(true);
	            }
	        }
		} else {
            // A new list replaces the previous snapshot, so it reflects the state at the latest
            // disable. A biquad whose clone throws is left out. That makes the snapshot shorter
            // than biquads, so the next setEnabledWithRestore(true) disables again instead of
            // restoring.
            this.tempBiquads = new ArrayList<DspBiquad>();
            for (DspBiquad biquad : this.biquads) {
                try {
                    DspBiquad tempBiquad = biquad.clone();
                    this.tempBiquads.add(tempBiquad);
                } catch (CloneNotSupportedException e) {
                    Log.d(TAG, "Biquads clone error!");
                }
            }
			for (DspBiquad biquad : this.biquads) {
				// Only biquads that were enabled with non-negligible gain are sent, because only
				// they change the DSP output; the others just have their flag cleared.
				if ((biquad.getEnabled() == true) && (Math.abs(biquad.getDbVolume()) > 0.01)) {
					biquad.setEnabled(value);
					biquad.sendToDsp(true);
				} else {
					biquad.setEnabled(value);
				}
			}
		}
	}

	/**
	 * Returns null when no biquad is enabled or the list is empty.
	 */
	public DspBiquad getFirstEnableBiquad() {
	    for (DspBiquad biquad : this.biquads) {
			if (biquad.getEnabled() == true) {
				return biquad;
			}
		}
		return null;
	}
	
	public DspBiquad getFirstDisableBiquad() {
		for (DspBiquad biquad : this.biquads) {
			if (biquad.getEnabled() == false) {
				return biquad;
			}
		}
		return null;
	}
	
	public double getAFR(double frequency) {
	// Combined amplitude-frequency response of all biquads
		double result = 1.0;
		// The responses multiply: two biquads returning 0.5 and 2.0 give 1.0, and an empty
		// container gives 1.0.
		for (DspBiquad biquad : this.biquads) {
			result = result * biquad.getAFR(frequency);
		}
		return result;
	}
	
	@Override
	public XmlData toXmlData() {
		XmlData xmlData = new XmlData();
		for (DspBiquad biquad : this.biquads) {
            xmlData.addXmlData(biquad.toXmlData());
        }
		
		XmlData result = new XmlData();
		int dspAddress = get(0).getDspAddress();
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
                if (currentTag.equals("DspBiquad")) {
                	String intString = parser.getAttributeValue(null, "DspAddress");
					if (intString != null) {
						int dspAddress = Integer.parseInt(intString);
						// Every biquad with the element's address reads the element from the
						// parser. A missing DspAddress skips the element, and a non-numeric one
						// makes Integer.parseInt throw NumberFormatException.
						for (DspBiquad biquad : this.biquads) {
                            if (biquad.getDspAddress() == dspAddress) {
                                if (biquad.importFromXml(parser) == true) {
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
		// Succeeds only when the count of successful biquad imports equals the list size; two out
		// of three gives false, and the two loaded values stay applied.
		if (loadParameters != this.biquads.size()) {
			Log.d(TAG, "DspBiquadContainer. Import from xml is not success.");
			return false;
		} else {
			return true;
		}
	}

}
