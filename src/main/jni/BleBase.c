/* libBleBase: the frame codec behind com.evratia.blebase.BleBaseLib.
 * Frame: head (0xA5 app->unit, 0x5A unit->app), code hi, code lo, n, n payload bytes,
 * check = low 8 bits of the sum of the code, n and payload bytes. */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include "com_evratia_blebase_BleBaseLib.h"

#define FN(name) Java_com_evratia_blebase_BleBaseLib_##name
#define CODE(c) com_evratia_blebase_BleBaseLib_code##c
#define HEAD_OUT 0xA5
#define HEAD_IN 0x5A
#define MAX_FRAME (5 + 255)
#define QUEUE_LEN 64
#define PART_LEN 20 /* BleManager.sendData writes a frame in parts of 20 bytes */
#define SENT_LEN 16

/* Request code of each native: N takes no payload, P takes (byte[] data, int len). */
#define REQUESTS(N, P) \
	N(StartUp, 257) N(GetFwVersion, 261) N(GetHwVersion, 263) N(GetModelNum, 265) N(GetMarker, 267) \
	N(GetFuncList, 269) N(GetMachineName, 271) P(RadioBandChange, 513) N(RadioPsInfo, 515) P(RadioTunePs, 517) \
	N(RadioTuneDown, 519) N(RadioTuneUp, 521) P(RadioFreqDrag, 523) N(RadioSeekDown, 529) N(RadioSeekUp, 531) \
	N(RadioAutoStore, 533) N(RadioPresetScan, 535) N(RadioFreqInfo, 538) N(RadioTotalFreqInfo, 545) \
	P(RadioPsSave, 547) N(RadioCurFunc, 549) N(RadioArea, 551) N(RadioStInfo, 561) N(RadioLocInfo, 563) \
	P(MediaDirInfo, 769) P(MediaPlay, 771) N(MediaTitle, 773) N(MediaArtist, 775) N(MediaAlbum, 777) \
	N(BtId3Title, 1553) N(BtId3Artist, 1555) N(BtId3Album, 1557) N(MediaPlayTime, 779) N(MediaCurDirInfo, 781) \
	P(MediaScrollUp, 785) P(MediaScrollDown, 787) N(MediaStartInfo, 789) N(MediaTextInfo, 791) \
	N(MediaPlayTotalInfo, 793) N(MediaFixPlayInfo, 795) P(RadioMode, 1041) P(MediaDiscMode, 1043) \
	P(MediaUsbMode, 1045) P(MediaUsb2Mode, 1047) P(MediaSdMode, 1049) P(UsbMode, 1051) P(SdMode, 1053) \
	P(BluetoothMode, 1057) P(IpodMode, 1059) P(PandoraMode, 1061) P(AuxinMode, 1063) P(FrontAuxinMode, 1065) \
	P(RearVideoinMode, 1067) P(FrontVideoinMode, 1069) P(RearAuxinMode, 1073) P(SiriusxmMode, 1075) \
	P(WeatherMode, 1077) N(CurrentMode, 1079) P(AtvMode, 1089) P(DtvMode, 1091) P(MobileMode, 1093) \
	P(GpsMode, 1095) P(DabMode, 1097) N(DiscType, 1281) N(DiscPlayingInfo, 1283) N(DiscPmodeIntro, 1297) \
	N(DiscPmodeRandom, 1299) N(DiscPmodeRpt, 1301) N(DiscRemotePlay, 1307) N(SysAck, 2592) N(SysPower, 2593) \
	N(SysVolUp, 2595) N(SysVolDown, 2597) P(SysMute, 2599) N(SysCdEject, 2601) P(SysSetVol, 2603) \
	P(Sys3BandEq, 2605) P(SysUserEq, 2609) P(SysToneFunc, 2611) P(SysZoneSel, 2613) N(SysPlay, 2625) \
	N(SysPause, 2627) N(SysPrev, 2629) N(SysNext, 2631) N(SysFF, 2633) N(SysRew, 2635) N(SysFastEnd, 2637) \
	P(SysPmodeMediaOption, 2641) N(SysControlStatus, 2643) N(SysNbandEq, 2645) N(SysOpenCameraView, 2647) \
	N(VolInfo, 2819) N(EqInfo, 2821) N(ZoneInfo, 2823) N(MainVolInfo, 2825) N(Eq10BandInfo, 2833) \
	P(EqCurTuningInfo, 2841) P(ToneCurTuningInfo, 2843) P(Eq10Band, 2835) P(SysSound, 2839) N(SysSoundInfo, 2837) \
	P(SysIRInfo, 2721) P(SysKeyBoardInfo, 2657) N(DateTimeInfo, 2851) P(DateTimeTuning, 2853) \
	N(SetupFuncList, 2849) N(RGBInfo, 2855) P(RGBTuning, 2857) N(RDSInfo, 2859) P(RDSTuning, 2861) \
	P(LangSet, 2673) N(LangSta, 2675) N(DabWorkState, 2881) N(DabDlsInfo, 2883) N(DabEpgName, 2885) \
	N(DabEpgFreq, 2887) N(DabPtyType, 2889) N(DabSignal, 2891) N(DabSeekPace, 2893) N(ManualType, 2867) \
	N(SteerLearnInfo, 2913) N(SteerLearnSet, 2915) P(SteerLearnSave, 2917) N(SteerLearnClear, 2919) \
	N(SteerLearnExit, 2921)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jclass libClass;
static jmethodID dataSend;
static unsigned char rx[MAX_FRAME];
static int rxLen;
static struct { jshort code; int len; jbyte data[255]; } queue[QUEUE_LEN];
static int qHead, qCount;
/* Frames sent lately: their parts come back through the write echo, whole, in order. */
static struct { jbyte data[MAX_FRAME]; int len, echoed; } sent[SENT_LEN];
static int sentNext;

static void cacheClass(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	if (libClass == NULL) {
		jclass cls = (*env)->GetObjectClass(env, self);
		dataSend = (*env)->GetStaticMethodID(env, cls, "DataSend", "([BI)V");
		libClass = (*env)->NewGlobalRef(env, cls);
	}
	pthread_mutex_unlock(&lock);
}

static void sendFrame(JNIEnv *env, jobject self, int code, jbyteArray data, jint len)
{
	jbyte frame[MAX_FRAME];
	int i, sum;
	jbyteArray out;

	if (len < 0 || len > 255)
		return;
	if (len > 0) {
		(*env)->GetByteArrayRegion(env, data, 0, len, frame + 4);
		if ((*env)->ExceptionCheck(env))
			return;
	}
	frame[0] = (jbyte) HEAD_OUT;
	frame[1] = (jbyte) (code >> 8);
	frame[2] = (jbyte) code;
	frame[3] = (jbyte) len;
	for (i = 1, sum = 0; i < 4 + len; i++)
		sum += (unsigned char) frame[i];
	frame[4 + len] = (jbyte) sum;
	cacheClass(env, self);
	pthread_mutex_lock(&lock);
	memcpy(sent[sentNext].data, frame, 5 + len);
	sent[sentNext].len = 5 + len;
	sent[sentNext].echoed = 0;
	sentNext = (sentNext + 1) % SENT_LEN;
	pthread_mutex_unlock(&lock);
	if ((out = (*env)->NewByteArray(env, 5 + len)) == NULL)
		return;
	(*env)->SetByteArrayRegion(env, out, 0, 5 + len, frame);
	(*env)->CallStaticVoidMethod(env, libClass, dataSend, out, 5 + len);
	(*env)->DeleteLocalRef(env, out);
}

#define DEF_N(name, c) JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject self) \
	{ sendFrame(env, self, CODE(c), NULL, 0); }
#define DEF_P(name, c) JNIEXPORT void JNICALL FN(name)(JNIEnv *env, jobject self, jbyteArray data, jint len) \
	{ sendFrame(env, self, CODE(c), data, len); }
REQUESTS(DEF_N, DEF_P)

JNIEXPORT void JNICALL FN(DeviceInit)(JNIEnv *env, jobject self)
{
	cacheClass(env, self);
	pthread_mutex_lock(&lock);
	rxLen = qHead = qCount = 0;
	memset(sent, 0, sizeof(sent));
	pthread_mutex_unlock(&lock);
}

/* True if the bytes are the next part of a frame sent lately: an echo, which may come between
 * the parts of an answer and so is taken out before it reaches rx. */
static int isEcho(const jbyte *bytes, int len)
{
	int i;

	for (i = 0; i < SENT_LEN; i++) {
		int left = sent[i].len - sent[i].echoed;
		if (left > 0 && len == (left < PART_LEN ? left : PART_LEN)
				&& memcmp(bytes, sent[i].data + sent[i].echoed, len) == 0) {
			sent[i].echoed += len;
			return 1;
		}
	}
	return 0;
}

/* Length of the whole frame with a good check at rx[at], else 0. */
static int frameAt(int at)
{
	int need, i, sum;

	if ((rx[at] != HEAD_OUT && rx[at] != HEAD_IN) || rxLen - at < 5 || rxLen - at < (need = 5 + rx[at + 3]))
		return 0;
	for (i = at + 1, sum = 0; i < at + need - 1; i++)
		sum += rx[i];
	return (sum & 0xFF) == rx[at + need - 1] ? need : 0;
}

/* Takes a frame or garbage off the front of rx; 0 while rx starts with an unfinished frame. A frame
 * that ends the buffer with a good check wins over an unfinished head before it (lost bytes). */
static int parseOne(void)
{
	int drop = 1, len, at;

	if (rxLen == 0)
		return 0;
	if ((len = frameAt(0)) > 0) {
		drop = len;
		if (rx[0] == HEAD_IN) {
			int slot = (qHead + qCount) % QUEUE_LEN;
			if (qCount == QUEUE_LEN)
				qHead = (qHead + 1) % QUEUE_LEN;
			else
				qCount++;
			queue[slot].code = (jshort) (rx[1] << 8 | rx[2]);
			queue[slot].len = rx[3];
			memcpy(queue[slot].data, rx + 4, rx[3]);
		}
	} else if ((rx[0] == HEAD_OUT || rx[0] == HEAD_IN) && (rxLen < 4 || rxLen < 5 + rx[3])) {
		for (at = 1; at < rxLen && frameAt(at) != rxLen - at; at++)
			;
		if (at == rxLen)
			return 0;
		drop = at;
	}
	rxLen -= drop;
	memmove(rx, rx + drop, rxLen);
	return 1;
}

JNIEXPORT void JNICALL FN(Recieve)(JNIEnv *env, jobject self, jbyteArray data, jint len)
{
	jbyte *bytes;
	int i;

	if (len <= 0 || (bytes = (*env)->GetByteArrayElements(env, data, NULL)) == NULL)
		return;
	if (len > (*env)->GetArrayLength(env, data))
		len = (*env)->GetArrayLength(env, data);
	pthread_mutex_lock(&lock);
	for (i = isEcho(bytes, len) ? len : 0; i < len; i++) {
		rx[rxLen++] = (unsigned char) bytes[i];
		while (parseOne())
			;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
}

JNIEXPORT jshort JNICALL FN(RequstBackTask)(JNIEnv *env, jobject self, jbyteArray buf, jshortArray len)
{
	jbyte data[255];
	jshort code = 0, n = 0;

	pthread_mutex_lock(&lock);
	if (qCount > 0) {
		code = queue[qHead].code;
		n = (jshort) queue[qHead].len;
		memcpy(data, queue[qHead].data, n);
		qHead = (qHead + 1) % QUEUE_LEN;
		qCount--;
	}
	pthread_mutex_unlock(&lock);
	if (code != 0) {
		jsize cap = (*env)->GetArrayLength(env, buf);
		(*env)->SetByteArrayRegion(env, buf, 0, n < cap ? n : cap, data);
		(*env)->SetShortArrayRegion(env, len, 0, 1, &n);
	}
	return code;
}
