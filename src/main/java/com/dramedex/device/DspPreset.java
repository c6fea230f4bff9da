/*
 * Holds one complete set of DSP parameters for the device: a fixed group of filter, gain, switch,
 * delay, FIR, compressor and bass elements whose addresses come from the native library, plus a
 * checksum. A list of the elements, with the sound generator kept outside it, fixes the order used
 * to join their binaries for upload, for the checksum and for reading values back. Reading back
 * from the device is a loop. requestParamData fills a buffer with the element binaries, then each
 * BLE answer to didGetParamData writes data into it and asks for the next five addresses, until
 * finishedGetParamData parses the buffer into the elements. Presets can also be written to XML and
 * read from it, with each element matched by its DSP address.
 */
package com.dramedex.device;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.Xml;

import com.dramedex.ApplicationContext;
import com.dramedex.BleService;
import com.dramedex.DialogSystem;
import com.dramedex.DspControl;
import com.dramedex.dsp_elements.DspBiquad;
import com.dramedex.dsp_elements.DspBiquadContainerM;
import com.dramedex.dsp_elements.DspCompressor;
import com.dramedex.dsp_elements.DspDelay;
import com.dramedex.dsp_elements.DspDynamicBass;
import com.dramedex.dsp_elements.DspElementInterface;
import com.dramedex.dsp_elements.DspFilter;
import com.dramedex.dsp_elements.DspFirContainer;
import com.dramedex.dsp_elements.DspGainSlider;
import com.dramedex.dsp_elements.DspGenerator;
import com.dramedex.dsp_elements.DspSlider;
import com.dramedex.dsp_elements.DspSwitch;
import com.dramedex.xml.XmlData;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Implements the BLE feedback interface so the service can hand this preset parameter answers
 * while a readback is running.
 */
public class DspPreset implements Cloneable, StoreInterface, BleService.FeedbackParamDataInterface, Serializable{
	private static final String TAG = "DrameDex_DspPreset";
	private String name; //preset name
	public DspBiquadContainerM subParam;
	public DspFilter subHPFilter;
	public DspFilter subLPFilter;
	public DspBiquad subPhaseBiquad;
	public DspGainSlider gainSlider;
	public DspSlider shsSlider;	
	public DspDelay subDelay;
	public DspSwitch limiterSwitch;	
	public DspSwitch firBypassSwitch;
	public DspGenerator soundGenerator;
	public DspFirContainer firCoefs;	
	public DspCompressor compressor;
	public DspGainSlider gainCompressor;
	public DspSwitch dbassSwitch;
	public DspDynamicBass dBass;

	/**
	 * Written to XML as ReferenceSmoothPerc and set to 0.5 by the defaults.
	 */
	private double referenceSmoothPerc;
	/**
	 * Native checksum over a joined element binary, recomputed when the defaults are built, on
	 * save, after a readback and after an XML import.
	 */
	private long checksum;
	/**
	 * Its order defines the byte layout of getBinary and the order in which elements parse a
	 * readback buffer.
	 */
	private List<DspElementInterface> dspElements;
	
	//Feedback data
	private byte[] responseData = null;
	/**
	 * Byte offset in responseData of the next batch of five 6-byte entries to request, advanced by
	 * 30 per batch.
	 */
	private int paramAddrPointer = 0;
	
	/**
	 * Number of elements that accepted their XML section during importFromXml.
	 */
	private int count;
	
	@Override
	public DspPreset clone() throws CloneNotSupportedException{
		// super.clone copies only references, so each element is cloned below and the list is
		// rebuilt. Without that, the copy's list would still point at the original's elements.
		DspPreset temp = (DspPreset) super.clone();
		temp.name = new String(this.name);
		temp.subParam = this.subParam.clone();
		temp.subHPFilter = this.subHPFilter.clone();
		temp.subLPFilter = this.subLPFilter.clone();
		temp.subPhaseBiquad = this.subPhaseBiquad.clone();
		temp.gainSlider = this.gainSlider.clone();
		temp.shsSlider = this.shsSlider.clone();
		temp.subDelay = this.subDelay.clone();
		temp.limiterSwitch = this.limiterSwitch.clone();
		temp.firBypassSwitch = this.firBypassSwitch.clone();
		temp.soundGenerator = this.soundGenerator.clone();
		temp.firCoefs = this.firCoefs.clone();
		temp.compressor = this.compressor.clone();
		temp.gainCompressor = this.gainCompressor.clone();
		temp.dbassSwitch = this.dbassSwitch.clone();
		temp.dBass = this.dBass.clone();
		temp.initDspElementList();
		return temp;
	}
	
	public static final String START_IMPORT_PRESET = "com.dramedex.START_IMPORT_PRESET";
	public static final String UPDATE_IMPORT_PRESET = "com.dramedex.UPDATE_IMPORT_PRESET";
	public static final String FINISHED_SUCCESS_IMPORT_PRESET = "com.dramedex.FINISHED_SUCCESS_IMPORT_PRESET";
	public static final String FINISHED_UNSUCCESS_IMPORT_PRESET = "com.dramedex.FINISHED_UNSUCCESS_IMPORT_PRESET";
	public static final String EXTRA_DATA = "com.dramedex.EXTRA_DATA";

	
	/**
	 * Every new preset starts from the defaults, which need the native library for element
	 * addresses.
	 */
	public DspPreset(){
		loadDefaultPreset();
	}
	
	public void setName(String name){this.name = name;}
	public String getName(){return name;}
	public void setChecksum(long checksum){this.checksum = checksum;}
	public long getChecksum(){return checksum;}

	/**
	 * Holds fourteen elements in a fixed order. soundGenerator is left out, so it is not uploaded,
	 * not read back and not part of the binary the checksum is taken over.
	 */
	private void initDspElementList(){
		dspElements = new ArrayList<DspElementInterface>();
		dspElements.add(subParam);
		dspElements.add(subHPFilter);
		dspElements.add(subLPFilter);
		dspElements.add(subPhaseBiquad);
		dspElements.add(gainSlider);
		dspElements.add(shsSlider);		
		dspElements.add(subDelay);
		dspElements.add(limiterSwitch);	
		dspElements.add(firBypassSwitch);
		dspElements.add(firCoefs);
		dspElements.add(compressor);
		dspElements.add(gainCompressor);
		dspElements.add(dbassSwitch);
		dspElements.add(dBass);
	}
	
	public void loadDefaultPreset(){
		name = "DefaultPreset";
		subParam = new DspBiquadContainerM();
		DspBiquad subPeq;
		// Builds twenty-five parametric biquads, each 5 addresses above the previous one (base,
		// base+5, up to base+120). Only the first gets true as its last argument.
		for(int i = 0; i < 25; i++){
			subPeq =  i == 0 ?
				new DspBiquad(getBiquadAddress() + i*5, DspBiquad.BIQUAD_ORDER_2, DspBiquad.PARAMETRIC_FILTER, 100, 1.41, 0.0, true) :
				new DspBiquad(getBiquadAddress() + i*5, DspBiquad.BIQUAD_ORDER_2, DspBiquad.PARAMETRIC_FILTER, 100, 1.41, 0.0, false);
			subPeq.setBorderFreq(500, 20);
			subParam.add(subPeq);
		}
		subHPFilter = new DspFilter(DspFilter.FILTER_ORDER_4,DspBiquad.HIGHPASS_FILTER, 30, getHpAddress0(),getHpAddress1(),getHpAddress2(), getHpAddress3());
		subHPFilter.setBorderFreq(500, 20);
		subLPFilter = new DspFilter(DspFilter.FILTER_ORDER_4,DspBiquad.LOWPASS_FILTER, 120, getLpAddress0(),getLpAddress1(),getLpAddress2(), getLpAddress3());
		subLPFilter.setBorderFreq(500, 20);
		subPhaseBiquad = new DspBiquad(getPhaseAddress(), DspBiquad.BIQUAD_ORDER_1,DspBiquad.ALLPASS_FILTER, 10, 1, 0, true);
		subPhaseBiquad.setBorderFreq(10000, 10);
		gainSlider = new DspGainSlider(getGainSliderAddress(), 0, -40, 0);
		shsSlider = new DspSlider(getShsAddress(), 8388608, 0, 0);
		subDelay = new DspDelay(getDelayAddress(), 1, 3000);
		limiterSwitch = new DspSwitch(getLimiterAddress(), DspSwitch.SWITCH_MULTIPLEX_TYPE, 0, 8388608, false);
		firBypassSwitch = new DspSwitch(getFirBypassAddress(), DspSwitch.SWITCH_MULTIPLEX_TYPE, 8388608, 0, true);
		soundGenerator = new DspGenerator(getSoundGeneratorAddress(), 20);
		firCoefs = new DspFirContainer(getFirContainerAddress());
		compressor = new DspCompressor(getCompressorAddress(), 8686,0,10);
		gainCompressor = new DspGainSlider(getGainCompressorAddress(), 0, -20, 20);
		dbassSwitch = new DspSwitch(getDBassSwitchAddress(),DspSwitch.SWITCH_MULTIPLEX_TYPE,0,8388608, false);
		dBass = new DspDynamicBass(getDBassAddress(),-15,100,6,50);
		referenceSmoothPerc = 0.5;
		// The list must exist before updateChecksum, which builds the binary from it.
		initDspElementList();
		updateChecksum();
	}
	
	/*Change name of preset and update global preset list. Return true if rename is success*/
	public boolean rename(String newName){
		// Fails when the name is unchanged or already used by another preset in the manager, and
		// leaves the manager untouched in that case.
		if(name.equals(newName)) return false;
		if(DspPresetManager.getInstance().getDspPreset(newName) != null) return false;
		// Manager entries are keyed by name, so the old key is dropped before this object is added
		// again under the new one.
		DspPresetManager.getInstance().removeDspPreset(name);
		name = newName;
		DspPresetManager.getInstance().setDspPreset(name, this);
		return true;
	}
	
	public void description(){
		Log.d(TAG, "name=" + name + "|" +"csum=" + Long.toHexString(checksum));
	}
	
	public void sendToDsp(){
		// Nothing is sent without a BLE connection; the call just returns.
		if(!DspControl.getInstance().isBleConnected()){
			 return;
		 }
		// Builds the element list first if it is absent.
		if(dspElements == null)initDspElementList();		
		for(int i = 0; i < dspElements.size(); i++){
			dspElements.get(i).sendToDsp(true);
		}
	}
	
	public void saveToDsp(){
		// The module's checksum is taken over the image it gets, so the phone keeps the same one.
		updateChecksum();
		DspControl.getInstance().sendDSPConfig(getBinary());
		DspPresetManager.getInstance().store();
	}
	
	/**
	 * Joins each element's binary in list order. Each step allocates a new array of the combined
	 * length and copies both parts into it.
	 */
	public byte[] getBinary(){
		byte[] outbin = new byte[0];
		if(dspElements == null)initDspElementList();
		for(int i = 0; i < dspElements.size(); i++){
			byte[] buf = dspElements.get(i).getBinary();
			byte[] temp = new byte[outbin.length + buf.length];
			System.arraycopy(outbin, 0, temp, 0, outbin.length);
			System.arraycopy(buf, 0, temp, outbin.length, buf.length);
			outbin = temp;
		}
		return outbin;
	}

	public void updateChecksum(){
		checksum = calcChecksumWithParamData(getBinary());
	}

	public void requestParamData(){
		// Registers this preset to receive parameter answers until finishedGetParamData clears the
		// registration.
		DspControl.getInstance().getBleService().setFeedbackParamData(this);
		// The current binary serves as the template: its address bytes are sent out and its data
		// bytes are overwritten by the answers.
		responseData = this.getBinary();
		paramAddrPointer = 0;
		// The progress bar maximum is the entry count at 6 bytes per entry; each answered batch
		// advances it by 5.
		DialogSystem.getInstance().showImportPresetProgressBar(responseData.length/6);
		// A null call sends the first batch without storing anything.
		didGetParamData(null);	
	}
	
	private void finishedGetParamData(){
		// Unregisters first so that later answers no longer reach this preset.
		DspControl.getInstance().getBleService().setFeedbackParamData(null);
		//Import data to elements
		Log.d(TAG, "Finished get Param Data.");
		boolean flag = true;
		// Each element parses its part from the full buffer. The first failure stops the loop, and
		// the whole import counts as failed.
		for(int i = 0; i < dspElements.size(); i++){
			if(!dspElements.get(i).importFromData(responseData) ){
				flag = false;
				Log.d(TAG, "i=" + i + " Import dsp element is not success :" + dspElements.get(i).getInfo());
				break;
			}
		}
		
		if(flag){
			// The checksum is taken over the values read from the device, not over the default
			// template.
			checksum = calcChecksumWithParamData(responseData);
			DspPresetManager.getInstance().setDspPreset(name, this);
			DspDeviceManager.getInstance().getActiveDevice().setActiveKeyPreset(name);
			DspDeviceManager.getInstance().storeDspDeviceList();
			broadcastUpdate(FINISHED_SUCCESS_IMPORT_PRESET);
			return;
		}
		broadcastUpdate(FINISHED_UNSUCCESS_IMPORT_PRESET);
	}
	
	/*Each parameter entry in responseData is 6 bytes: 2 address bytes followed by 4 data bytes.
	  Requests are sent in batches of 5 addresses, answers carry 5 x 4 data bytes.*/
	@Override
	public void didGetParamData(byte[] rawData) {
		// store response of the previous batch
		if(rawData != null && rawData.length == 20 && paramAddrPointer > 0){
			// Answers are taken only when they are exactly 20 bytes long and a batch has been
			// sent. The answered batch starts 30 bytes before the pointer, so with the pointer at
			// 30, answer i lands at offset i*6+2: 2, 8, 14, 20 and 26.
			for(int i = 0; i < 5; i++){
				// Entries past the end of the buffer, which come from a padded final batch, are
				// skipped.
				if((paramAddrPointer + (i - 5)*6) < responseData.length){
					System.arraycopy(rawData, i*4,
							responseData, paramAddrPointer + (i - 5)*6 + 2, 4);
				}
			}
			broadcastUpdate(UPDATE_IMPORT_PRESET ,5);
		}
		
		// Once the pointer reaches the end, the last answer has been stored and the buffer is
		// parsed.
		if(paramAddrPointer >= responseData.length){
			finishedGetParamData();
		}else{
			// Sends five 2-byte addresses per request, with slots past the end sent as zero. For
			// example, an 84-byte buffer at pointer 60 sends entries 10 to 13 and one zero
			// address.
			byte[] paramAddresess = new byte[10];
			for(int i = 0; i < 5; i++){
				if((paramAddrPointer + i*6) < responseData.length){
					System.arraycopy(responseData, paramAddrPointer + i*6, paramAddresess,
						i*2, 2);
				}else{
					paramAddresess[i*2] = (byte)0;
					paramAddresess[i*2 + 1] = (byte)0;
				}
			}
			DspControl.getInstance().getParamDataWithAddresess(paramAddresess);
			// Advanced after sending, so the next answer is matched to the batch just requested.
			paramAddrPointer += 30;
		}
	}
	
    private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
        ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }
    
    /**
     * EXTRA_DATA carries the number of entries just answered.
     */
    private void broadcastUpdate(final String action, int data){
    	final Intent intent = new Intent(action);
    	intent.putExtra(EXTRA_DATA, data);
    	ApplicationContext.getInstance().getContext().sendBroadcast(intent);
    }
	
	/**
	 * Writes the elements in list order, then the sound generator, the smoothing value and an
	 * empty Plot512 element. All of it is wrapped in a DspPreset root whose Type, Version and
	 * Checksum attributes importFromXml checks.
	 */
	public XmlData toXmlData() {
		XmlData xmlData = new XmlData();
		for(int i = 0; i < dspElements.size(); i++){
			xmlData.addXmlData(dspElements.get(i).toXmlData());
		}
		xmlData.addXmlData(soundGenerator.toXmlData());
		xmlData.addXmlElement("ReferenceSmoothPerc", referenceSmoothPerc);
		Map<String, String> attrib2 = new HashMap<String, String>();
		attrib2.put("Type", "Null");
		xmlData.addXmlElement("Plot512",null,attrib2);
		
		XmlData root = new XmlData();
		Map<String, String> attrib = new HashMap<String, String>();
		attrib.put("Type", "DrameDex");
		attrib.put("Version", "1.0");
		attrib.put("Checksum", Long.toString(checksum));
		root.addXmlElement("DspPreset", xmlData, attrib);
		
		return root;
	}

	@Override
	public void store(String path, String name) {
	}

	//Import XML file to Dsp Preset. name and dsp preset fields will be overwritten
	public boolean importFromXml(Uri uri){
		// The name comes from the last path segment without its final extension, so bass.v2.xml
		// becomes bass.v2.
		String fileName = uri.getPathSegments().get(uri.getPathSegments().size() - 1);
		int dotIndex = fileName.lastIndexOf(".");
		name = dotIndex != -1 ? fileName.substring(0, dotIndex) : fileName;
		Context context = ApplicationContext.getInstance().getContext();
		boolean result = false;
		count = 0;
		FileInputStream fileInputStream = null;
		ParcelFileDescriptor pfd = null;
		try{
			// file URIs are read by their path; any other scheme goes through the content
			// resolver.
			if(uri.getScheme().equals("file")){
				fileInputStream = new FileInputStream(new File(uri.getPath()));
			}else{
				pfd = context.getContentResolver().openFileDescriptor(uri, "r");
				FileDescriptor fd = pfd.getFileDescriptor();
				fileInputStream = new FileInputStream(fd);
			}
			
			XmlPullParser parser = Xml.newPullParser();
			// Namespace processing is off, so attributes are looked up with a null namespace.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(fileInputStream, null);
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) { 
				if (eventType == XmlPullParser.START_DOCUMENT) {
					Log.d(TAG, "Start document");
				} else if (eventType == XmlPullParser.START_TAG) {
					if(parser.getName().equals("DspPreset")){
						// check xml header
						String type = parser.getAttributeValue(null, "Type");
						String version = parser.getAttributeValue(null, "Version");
						String checksum = parser.getAttributeValue(null, "Checksum");
						// The header must have Type "DrameDex", Version "1.0" and a Checksum.
						// Otherwise parsing stops with false.
						if(type != null && type.equals("DrameDex")){
							if(version != null && version.equals("1.0") ){
								if(checksum != null){
									// The header checksum is kept only until a successful closing
									// tag, where updateChecksum replaces it with one computed from
									// the imported elements.
									this.checksum = Long.parseLong(checksum);
									Log.d(TAG,"import checksum = " + Long.toString(this.checksum));	
								}else{
									Log.d(TAG,"DspPreset xml file is not correct. See \"Type\", \"Version\" or \"Checksum\" fields.");	
									return result;
								}
							}else{
								Log.d(TAG,"DspPreset xml file is not correct. See \"Type\", \"Version\" or \"Checksum\" fields.");	
								return result;
							}
						}else{
							Log.d(TAG,"DspPreset xml file is not correct. See \"Type\", \"Version\" or \"Checksum\" fields.");	
							return result;
						}
					}else{
						// Any other tag with a DspAddress attribute is offered to every listed
						// element with that address and to the sound generator. Each successful
						// import adds one to count.
						String strAddr = parser.getAttributeValue(null, "DspAddress");
						if(strAddr != null){
							// A non-numeric address throws and is handled by the catch below,
							// which returns false.
							int addr = Integer.parseInt(strAddr);
							Log.d(TAG, "Addr=" + Integer.toString(addr));
							for(int i = 0; i < dspElements.size(); i++){
								DspElementInterface temp = dspElements.get(i);
								if(temp.getDspAddress() == addr){
									if(temp.importFromXml(parser)) count++;
								}
							}					
						
							if(soundGenerator.getDspAddress() == addr && soundGenerator.importFromXml(parser)) 
								count++;				
						}
					}
				}else if(eventType == XmlPullParser.END_TAG){
					if(parser.getName().equals("DspPreset")){
						// Success needs one import per listed element plus the sound generator, 15
						// in all. A file without a closing DspPreset tag leaves the result false.
						if(count == dspElements.size()+1){
							updateChecksum();
							result = true;
							Log.d(TAG, "Xml parsing is success complete.");
						}else{
							result = false;
							Log.d(TAG, "Xml parsing is not success complete.");
						}
					}
				}
				eventType = parser.next();
			}
			return result;
		}catch(Exception e){
			Log.d(TAG, e.toString());
			DialogSystem.getInstance().showDialog("Error",
					"Xml parsing proccess is not succeess. Maybe preset file is damaged.",
					"Ok");
			return result;
		}finally{
			// Closed on every way out: success, a failed header check or an exception.
			try{
				if(fileInputStream != null) fileInputStream.close();
				if(pfd != null) pfd.close();
			}catch(IOException e){
				Log.d(TAG, e.toString());
			}
		}
	}
	
	@Override
	public boolean restore(String path, String name) {
		return true;
	}
	
	static {
		// Loaded when the class initializes, before any native address or checksum call.
		System.loadLibrary("dramedex");
	}
	
	private native long calcChecksumWithParamData(byte[] paramData);
	/**
	 * Base address for the 25 parametric biquads; the getters after it each return a single
	 * element address.
	 */
	private native int getBiquadAddress();
	private native int getHpAddress0();
	private native int getHpAddress1();
	private native int getHpAddress2();
	private native int getHpAddress3();
	private native int getLpAddress0();
	private native int getLpAddress1();
	private native int getLpAddress2();
	private native int getLpAddress3();
	private native int getPhaseAddress();
	private native int getDelayAddress();
	private native int getGainSliderAddress();
	private native int getShsAddress();
	private native int getLimiterAddress();
	private native int getFirBypassAddress();
	private native int getSoundGeneratorAddress();
	private native int getFirContainerAddress();
	private native int getCompressorAddress();
	private native int getGainCompressorAddress();
	private native int getDBassSwitchAddress();
	private native int getDBassAddress();	
}
