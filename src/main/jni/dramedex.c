/*
 * DrameDex native library (libdramedex.so).
 *
 * - DspPreset: the fixed parameter address map and the CRC-32 checksum of a parameter image.
 * - AutoOnActivity: the auto-on block (threshold mV, poll period ms, count period off).
 * - HWControllersActivity: the four hardware controllers (VRs).
 * - DspControl: the auto-on block and one VR record to and from the protocol's bytes.
 *
 * The auto-on block and the VRs live here, shared by every class that uses them.
 * All protocol numbers are big-endian.
 */

#include <jni.h>
#include <stdint.h>

/* ------------------------------------------------------------------------------------------
 * Parameter addresses. Every element owns the words from its address up to the end of its
 * range below; no two ranges overlap and all lie in 1..0x7FFF (importers read addresses as
 * signed shorts, and address 0 marks an unused slot in a read request).
 * ------------------------------------------------------------------------------------------ */
#define BIQUAD_ADDRESS          0x0010  /* PEQ: 25 biquads at +5i, 0x0010..0x008C */
#define HP_ADDRESS_0            0x0100  /* HP filter: 4 biquads, 0x0100..0x0113 */
#define HP_ADDRESS_1            0x0105
#define HP_ADDRESS_2            0x010A
#define HP_ADDRESS_3            0x010F
#define LP_ADDRESS_0            0x0120  /* LP filter: 4 biquads, 0x0120..0x0133 */
#define LP_ADDRESS_1            0x0125
#define LP_ADDRESS_2            0x012A
#define LP_ADDRESS_3            0x012F
#define PHASE_ADDRESS           0x0140  /* phase biquad, 0x0140..0x0144 */
#define GAIN_SLIDER_ADDRESS     0x0150  /* 1 word */
#define SHS_ADDRESS             0x0151  /* subharmonic, 1 word */
#define DELAY_ADDRESS           0x0152  /* 1 word */
#define LIMITER_ADDRESS         0x0154  /* switch, 0x0154..0x0155 */
#define FIR_BYPASS_ADDRESS      0x0156  /* switch, 0x0156..0x0157 */
#define SOUND_GENERATOR_ADDRESS 0x0158  /* 1 word */
#define COMPRESSOR_ADDRESS      0x0160  /* rms, hold, decay: 0x0160..0x0162 */
#define GAIN_COMPRESSOR_ADDRESS 0x0163  /* 1 word */
#define DBASS_SWITCH_ADDRESS    0x0164  /* switch, 0x0164..0x0165 */
#define DBASS_ADDRESS           0x0170  /* dynamic bass, 0x0170..0x0178 */
#define FIR_CONTAINER_ADDRESS   0x0200  /* 512 coefficients, 0x0200..0x03FF */

/* ------------------------------------------------------------------------------------------
 * Auto-on block and VR controllers
 * ------------------------------------------------------------------------------------------ */
#define READBACK_LENGTH 12
#define VR_RECORD_LENGTH 14
#define VR_COUNT 4

/* ids as in HWControllersActivity */
#define VR_PHASE_ID 0
#define VR_HP_ID 1
#define VR_LP_ID 2
#define VR_BOOST_ID 3

typedef struct {
    int32_t threshold;      /* mV */
    int32_t pollPeriod;     /* ms */
    int32_t countPeriodOff; /* poll periods */
} AutoOn;

typedef struct {
    int enabled;
    int32_t minTarget;      /* Hz, or dB in 8.24 for the boost */
    int32_t maxTarget;
    int32_t freq;           /* Hz, boost only */
} Vr;

static AutoOn autoOn = {10, 100, 6000};

static Vr vrs[VR_COUNT] = {
    {0, 10, 10000, 0},                          /* phase 10..10000 Hz */
    {0, 20, 500, 0},                            /* HP 20..500 Hz */
    {0, 20, 500, 0},                            /* LP 20..500 Hz */
    {0, -40 * (1 << 24), 15 * (1 << 24), 60}    /* boost -40..15 dB (8.24), 60 Hz */
};

static Vr *getVr(jbyte id)
{
    if (id < 0 || id >= VR_COUNT)
        return NULL;
    return &vrs[id];
}

static void putInt32(jbyte *buf, int32_t value)
{
    buf[0] = (jbyte)((value >> 24) & 0xFF);
    buf[1] = (jbyte)((value >> 16) & 0xFF);
    buf[2] = (jbyte)((value >> 8) & 0xFF);
    buf[3] = (jbyte)(value & 0xFF);
}

static int32_t getInt32(const jbyte *buf)
{
    return (int32_t)(((uint32_t)(uint8_t)buf[0] << 24) | ((uint32_t)(uint8_t)buf[1] << 16)
            | ((uint32_t)(uint8_t)buf[2] << 8) | (uint32_t)(uint8_t)buf[3]);
}

/* ------------------------------------------------------------------------------------------
 * CRC-32 (zlib/IEEE, reflected polynomial 0xEDB88320), the same as java.util.zip.CRC32
 * ------------------------------------------------------------------------------------------ */
static uint32_t crc32(const uint8_t *data, jsize length)
{
    uint32_t crc = 0xFFFFFFFFu;
    jsize i;
    int bit;

    for (i = 0; i < length; i++) {
        crc ^= data[i];
        for (bit = 0; bit < 8; bit++)
            crc = (crc >> 1) ^ (0xEDB88320u & (0u - (crc & 1u)));
    }
    return crc ^ 0xFFFFFFFFu;
}

/* ==========================================================================================
 * com.dramedex.device.DspPreset
 * ========================================================================================== */
JNIEXPORT jlong JNICALL
Java_com_dramedex_device_DspPreset_calcChecksumWithParamData(JNIEnv *env, jobject thiz,
        jbyteArray paramData)
{
    jbyte *bytes;
    jsize length;
    uint32_t crc;

    if (paramData == NULL)
        return 0;
    length = (*env)->GetArrayLength(env, paramData);
    bytes = (*env)->GetByteArrayElements(env, paramData, NULL);
    if (bytes == NULL)
        return 0;
    crc = crc32((const uint8_t *)bytes, length);
    (*env)->ReleaseByteArrayElements(env, paramData, bytes, JNI_ABORT);
    /* non-negative, as CRC32.getValue() */
    return (jlong)crc;
}

#define ADDRESS_GETTER(method, value) \
    JNIEXPORT jint JNICALL Java_com_dramedex_device_DspPreset_##method(JNIEnv *env, jobject thiz) \
    { return value; }

ADDRESS_GETTER(getBiquadAddress, BIQUAD_ADDRESS)
ADDRESS_GETTER(getHpAddress0, HP_ADDRESS_0)
ADDRESS_GETTER(getHpAddress1, HP_ADDRESS_1)
ADDRESS_GETTER(getHpAddress2, HP_ADDRESS_2)
ADDRESS_GETTER(getHpAddress3, HP_ADDRESS_3)
ADDRESS_GETTER(getLpAddress0, LP_ADDRESS_0)
ADDRESS_GETTER(getLpAddress1, LP_ADDRESS_1)
ADDRESS_GETTER(getLpAddress2, LP_ADDRESS_2)
ADDRESS_GETTER(getLpAddress3, LP_ADDRESS_3)
ADDRESS_GETTER(getPhaseAddress, PHASE_ADDRESS)
ADDRESS_GETTER(getDelayAddress, DELAY_ADDRESS)
ADDRESS_GETTER(getGainSliderAddress, GAIN_SLIDER_ADDRESS)
ADDRESS_GETTER(getShsAddress, SHS_ADDRESS)
ADDRESS_GETTER(getLimiterAddress, LIMITER_ADDRESS)
ADDRESS_GETTER(getFirBypassAddress, FIR_BYPASS_ADDRESS)
ADDRESS_GETTER(getSoundGeneratorAddress, SOUND_GENERATOR_ADDRESS)
ADDRESS_GETTER(getFirContainerAddress, FIR_CONTAINER_ADDRESS)
ADDRESS_GETTER(getCompressorAddress, COMPRESSOR_ADDRESS)
ADDRESS_GETTER(getGainCompressorAddress, GAIN_COMPRESSOR_ADDRESS)
ADDRESS_GETTER(getDBassSwitchAddress, DBASS_SWITCH_ADDRESS)
ADDRESS_GETTER(getDBassAddress, DBASS_ADDRESS)

/* ==========================================================================================
 * com.dramedex.AutoOnActivity
 * ========================================================================================== */
JNIEXPORT jint JNICALL
Java_com_dramedex_AutoOnActivity_getThreshold(JNIEnv *env, jobject thiz)
{
    return autoOn.threshold;
}

JNIEXPORT void JNICALL
Java_com_dramedex_AutoOnActivity_setThreshold(JNIEnv *env, jobject thiz, jint threshold)
{
    autoOn.threshold = threshold;
}

JNIEXPORT jint JNICALL
Java_com_dramedex_AutoOnActivity_getPollPeriod(JNIEnv *env, jobject thiz)
{
    return autoOn.pollPeriod;
}

JNIEXPORT void JNICALL
Java_com_dramedex_AutoOnActivity_setPollPeriod(JNIEnv *env, jobject thiz, jint pollPeriod)
{
    autoOn.pollPeriod = pollPeriod;
}

JNIEXPORT jint JNICALL
Java_com_dramedex_AutoOnActivity_getCountPeriodOff(JNIEnv *env, jobject thiz)
{
    return autoOn.countPeriodOff;
}

JNIEXPORT void JNICALL
Java_com_dramedex_AutoOnActivity_setCountPeriodOff(JNIEnv *env, jobject thiz, jint countPeriodOff)
{
    autoOn.countPeriodOff = countPeriodOff;
}

/* ==========================================================================================
 * com.dramedex.HWControllersActivity: getters answer false/0 and setters 0 for an unknown id,
 * setters answer 1 when stored.
 * ========================================================================================== */
JNIEXPORT jboolean JNICALL
Java_com_dramedex_HWControllersActivity_getVrEnabled(JNIEnv *env, jobject thiz, jbyte id)
{
    Vr *vr = getVr(id);
    return (vr != NULL && vr->enabled) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jbyte JNICALL
Java_com_dramedex_HWControllersActivity_setVrEnabled(JNIEnv *env, jobject thiz, jbyte id,
        jboolean isEnabled)
{
    Vr *vr = getVr(id);
    if (vr == NULL)
        return 0;
    vr->enabled = isEnabled ? 1 : 0;
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_dramedex_HWControllersActivity_getVrMinTargetValue(JNIEnv *env, jclass clazz, jbyte id)
{
    Vr *vr = getVr(id);
    return vr != NULL ? vr->minTarget : 0;
}

JNIEXPORT jbyte JNICALL
Java_com_dramedex_HWControllersActivity_setVrMinTargetValue(JNIEnv *env, jclass clazz, jbyte id,
        jint minTargetValue)
{
    Vr *vr = getVr(id);
    if (vr == NULL)
        return 0;
    vr->minTarget = minTargetValue;
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_dramedex_HWControllersActivity_getVrMaxTargetValue(JNIEnv *env, jclass clazz, jbyte id)
{
    Vr *vr = getVr(id);
    return vr != NULL ? vr->maxTarget : 0;
}

JNIEXPORT jbyte JNICALL
Java_com_dramedex_HWControllersActivity_setVrMaxTargetValue(JNIEnv *env, jclass clazz, jbyte id,
        jint maxTargetValue)
{
    Vr *vr = getVr(id);
    if (vr == NULL)
        return 0;
    vr->maxTarget = maxTargetValue;
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_dramedex_HWControllersActivity_getVrFreq(JNIEnv *env, jclass clazz, jbyte id)
{
    Vr *vr = getVr(id);
    return vr != NULL ? vr->freq : 0;
}

JNIEXPORT jbyte JNICALL
Java_com_dramedex_HWControllersActivity_setVrFreq(JNIEnv *env, jclass clazz, jbyte id, jint freq)
{
    Vr *vr = getVr(id);
    if (vr == NULL)
        return 0;
    vr->freq = freq;
    return 1;
}

/* ==========================================================================================
 * com.dramedex.DspControl
 * ========================================================================================== */

/* 12 bytes: threshold, poll period, count period off (4 bytes each) */
JNIEXPORT jbyteArray JNICALL
Java_com_dramedex_DspControl_getReadbackBinary(JNIEnv *env, jobject thiz)
{
    jbyte buf[READBACK_LENGTH];
    jbyteArray result;

    putInt32(buf, autoOn.threshold);
    putInt32(buf + 4, autoOn.pollPeriod);
    putInt32(buf + 8, autoOn.countPeriodOff);
    result = (*env)->NewByteArray(env, READBACK_LENGTH);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, READBACK_LENGTH, buf);
    return result;
}

/* stores the 3 values from the first 12 bytes; null or a shorter array is ignored */
JNIEXPORT void JNICALL
Java_com_dramedex_DspControl_setReadbackBinary(JNIEnv *env, jobject thiz, jbyteArray data)
{
    jbyte buf[READBACK_LENGTH];

    if (data == NULL || (*env)->GetArrayLength(env, data) < READBACK_LENGTH)
        return;
    (*env)->GetByteArrayRegion(env, data, 0, READBACK_LENGTH, buf);
    autoOn.threshold = getInt32(buf);
    autoOn.pollPeriod = getInt32(buf + 4);
    autoOn.countPeriodOff = getInt32(buf + 8);
}

/* 14 bytes: id, enabled (0/1), min, max, freq (4 bytes each); null for an unknown id */
JNIEXPORT jbyteArray JNICALL
Java_com_dramedex_DspControl_getVrBinary(JNIEnv *env, jobject thiz, jbyte id)
{
    jbyte buf[VR_RECORD_LENGTH];
    jbyteArray result;
    Vr *vr = getVr(id);

    if (vr == NULL)
        return NULL;
    buf[0] = id;
    buf[1] = vr->enabled ? 1 : 0;
    putInt32(buf + 2, vr->minTarget);
    putInt32(buf + 6, vr->maxTarget);
    putInt32(buf + 10, vr->freq);
    result = (*env)->NewByteArray(env, VR_RECORD_LENGTH);
    if (result != NULL)
        (*env)->SetByteArrayRegion(env, result, 0, VR_RECORD_LENGTH, buf);
    return result;
}

/* stores one 14-byte record: 1 for the last controller (id 3), 0 for ids 0..2,
 * -1 for a malformed record (null, length != 14, id outside 0..3) */
JNIEXPORT jint JNICALL
Java_com_dramedex_DspControl_setVrBinary(JNIEnv *env, jobject thiz, jbyteArray data)
{
    jbyte buf[VR_RECORD_LENGTH];
    Vr *vr;

    if (data == NULL || (*env)->GetArrayLength(env, data) != VR_RECORD_LENGTH)
        return -1;
    (*env)->GetByteArrayRegion(env, data, 0, VR_RECORD_LENGTH, buf);
    vr = getVr(buf[0]);
    if (vr == NULL)
        return -1;
    vr->enabled = buf[1] != 0;
    vr->minTarget = getInt32(buf + 2);
    vr->maxTarget = getInt32(buf + 6);
    vr->freq = getInt32(buf + 10);
    return buf[0] == VR_BOOST_ID ? 1 : 0;
}
