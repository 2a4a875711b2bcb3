/*
 * Gathers a protocol layer's Java side into one singleton: named short constants, two log helpers,
 * a static sender, and a long list of native methods whose bodies live in native code reached
 * through JNI. DataSend is the only outbound path whose body is shown here: it copies the
 * requested bytes and hands them to BleManager.sendData on a fresh thread, so it returns before
 * the send happens. Callers reach the native methods through getInstance(), which creates the
 * single object on first use. The constants are compile-time values with no behaviour of their own
 * in this class.
 */
package com.evratia.blebase;

import android.util.Log;

import com.evratia.util.AppUtils;

import java.util.Arrays;

public class BleBaseLib {
    /**
     * Tag for every Log call in this class, so filtering the log on it shows logMessage, logBytes
     * and DataSend output together.
     */
    private static final String TAG = "BleBaseLib";

    /**
     * Each constant's name carries its decimal value; every value here, from 257 to 2922, fits in
     * a short (maximum 32767), so the int literals narrow to short at compile time without a cast,
     * and adding one above 32767 would fail to compile.
     */
    public static final short code523 = 523;
    public static final short code524 = 524;
    public static final short code529 = 529;
    public static final short code530 = 530;
    public static final short code531 = 531;
    public static final short code532 = 532;
    public static final short code533 = 533;
    public static final short code534 = 534;
    public static final short code535 = 535;
    public static final short code536 = 536;
    public static final short code538 = 538;
    public static final short code539 = 539;
    public static final short code545 = 545;
    public static final short code546 = 546;
    public static final short code547 = 547;
    public static final short code548 = 548;
    public static final short code549 = 549;
    public static final short code550 = 550;
    public static final short code551 = 551;
    public static final short code552 = 552;
    public static final short code561 = 561;
    public static final short code562 = 562;
    public static final short code563 = 563;
    public static final short code564 = 564;
    public static final short code769 = 769;
    public static final short code770 = 770;
    /**
     * Written in hex: 0x0101 is 1*256 + 1 = 257, the same value the name gives; it sits right
     * after code770, so the list is not sorted and a constant has to be found by name, not by
     * position.
     */
    public static final short code257 = 0x0101;
    public static final short code1043 = 1043;
    public static final short code1044 = 1044;
    public static final short code1045 = 1045;
    public static final short code1046 = 1046;
    public static final short code1047 = 1047;
    public static final short code1048 = 1048;
    public static final short code1049 = 1049;
    public static final short code1050 = 1050;
    public static final short code1051 = 1051;
    public static final short code1052 = 1052;
    public static final short code1053 = 1053;
    public static final short code1054 = 1054;
    public static final short code1057 = 1057;
    public static final short code1058 = 1058;
    public static final short code1059 = 1059;
    public static final short code1060 = 1060;
    public static final short code1061 = 1061;
    public static final short code1062 = 1062;
    public static final short code1063 = 1063;
    public static final short code1064 = 1064;
    public static final short code1065 = 1065;
    public static final short code1066 = 1066;
    public static final short code1067 = 1067;
    public static final short code1068 = 1068;
    public static final short code1069 = 1069;
    public static final short code1070 = 1070;
    public static final short code771 = 771;
    public static final short code772 = 772;
    public static final short code773 = 773;
    public static final short code774 = 774;
    public static final short code775 = 775;
    public static final short code776 = 776;
    public static final short code777 = 777;
    public static final short code778 = 778;
    public static final short code779 = 779;
    public static final short code780 = 780;
    public static final short code781 = 781;
    public static final short code782 = 782;
    public static final short code785 = 785;
    public static final short code786 = 786;
    public static final short code787 = 787;
    public static final short code788 = 788;
    public static final short code789 = 789;
    public static final short code790 = 790;
    public static final short code791 = 791;
    public static final short code792 = 792;
    public static final short code793 = 793;
    public static final short code794 = 794;
    public static final short code795 = 795;
    public static final short code796 = 796;
    public static final short code1041 = 1041;
    public static final short code1042 = 1042;
    public static final short code258 = 258;
    public static final short code1301 = 1301;
    public static final short code1302 = 1302;
    public static final short code1307 = 1307;
    public static final short code1308 = 1308;
    public static final short code1552 = 1552;
    public static final short code1553 = 1553;
    public static final short code1554 = 1554;
    public static final short code1555 = 1555;
    public static final short code1556 = 1556;
    public static final short code1557 = 1557;
    public static final short code1558 = 1558;
    public static final short code2592 = 2592;
    public static final short code2593 = 2593;
    public static final short code2594 = 2594;
    public static final short code2595 = 2595;
    public static final short code2597 = 2597;
    public static final short code2599 = 2599;
    public static final short code2600 = 2600;
    public static final short code2601 = 2601;
    public static final short code2603 = 2603;
    public static final short code2604 = 2604;
    public static final short code2605 = 2605;
    public static final short code2606 = 2606;
    public static final short code2609 = 2609;
    public static final short code2610 = 2610;
    public static final short code2611 = 2611;
    public static final short code1073 = 1073;
    public static final short code1074 = 1074;
    public static final short code1075 = 1075;
    public static final short code1076 = 1076;
    public static final short code1077 = 1077;
    public static final short code1078 = 1078;
    public static final short code1079 = 1079;
    public static final short code1080 = 1080;
    public static final short code1089 = 1089;
    public static final short code1090 = 1090;
    public static final short code1091 = 1091;
    public static final short code1092 = 1092;
    public static final short code1093 = 1093;
    public static final short code1094 = 1094;
    public static final short code1095 = 1095;
    public static final short code1096 = 1096;
    public static final short code1097 = 1097;
    public static final short code1098 = 1098;
    public static final short code1281 = 1281;
    public static final short code1282 = 1282;
    public static final short code1283 = 1283;
    public static final short code1284 = 1284;
    public static final short code1297 = 1297;
    public static final short code1298 = 1298;
    public static final short code1299 = 1299;
    public static final short code1300 = 1300;
    public static final short code259 = 259;
    public static final short code2658 = 2658;
    public static final short code2672 = 2672;
    public static final short code2673 = 2673;
    public static final short code2674 = 2674;
    public static final short code2675 = 2675;
    public static final short code2676 = 2676;
    public static final short code2819 = 2819;
    public static final short code2820 = 2820;
    public static final short code2821 = 2821;
    public static final short code2822 = 2822;
    public static final short code2823 = 2823;
    public static final short code2824 = 2824;
    public static final short code2825 = 2825;
    public static final short code2826 = 2826;
    public static final short code2832 = 2832;
    public static final short code2833 = 2833;
    public static final short code2834 = 2834;
    public static final short code2835 = 2835;
    public static final short code2836 = 2836;
    public static final short code2837 = 2837;
    public static final short code2838 = 2838;
    public static final short code2839 = 2839;
    public static final short code2840 = 2840;
    public static final short code2841 = 2841;
    public static final short code2842 = 2842;
    public static final short code2843 = 2843;
    public static final short code2612 = 2612;
    public static final short code2613 = 2613;
    public static final short code2614 = 2614;
    public static final short code2625 = 2625;
    public static final short code2626 = 2626;
    public static final short code2627 = 2627;
    public static final short code2628 = 2628;
    public static final short code2629 = 2629;
    public static final short code2630 = 2630;
    public static final short code2631 = 2631;
    public static final short code2632 = 2632;
    public static final short code2633 = 2633;
    public static final short code2634 = 2634;
    public static final short code2635 = 2635;
    public static final short code2636 = 2636;
    public static final short code2637 = 2637;
    public static final short code2638 = 2638;
    public static final short code2641 = 2641;
    public static final short code2642 = 2642;
    public static final short code2643 = 2643;
    public static final short code2644 = 2644;
    public static final short code2645 = 2645;
    public static final short code2646 = 2646;
    public static final short code2647 = 2647;
    public static final short code2648 = 2648;
    public static final short code2657 = 2657;
    public static final short code260 = 260;
    public static final short code2890 = 2890;
    public static final short code2891 = 2891;
    public static final short code2892 = 2892;
    public static final short code2893 = 2893;
    public static final short code2894 = 2894;
    public static final short code2867 = 2867;
    public static final short code2868 = 2868;
    public static final short code2913 = 2913;
    public static final short code2914 = 2914;
    public static final short code2915 = 2915;
    public static final short code2916 = 2916;
    public static final short code2917 = 2917;
    public static final short code2918 = 2918;
    public static final short code2919 = 2919;
    public static final short code2920 = 2920;
    public static final short code2921 = 2921;
    public static final short code2922 = 2922;
    public static final short code2844 = 2844;
    public static final short code2849 = 2849;
    public static final short code2850 = 2850;
    public static final short code2851 = 2851;
    public static final short code2852 = 2852;
    public static final short code2853 = 2853;
    public static final short code2854 = 2854;
    public static final short code2855 = 2855;
    public static final short code2856 = 2856;
    public static final short code2857 = 2857;
    public static final short code2858 = 2858;
    public static final short code2859 = 2859;
    public static final short code2860 = 2860;
    public static final short code2861 = 2861;
    public static final short code2862 = 2862;
    public static final short code2721 = 2721;
    public static final short code2722 = 2722;
    public static final short code2881 = 2881;
    public static final short code2882 = 2882;
    public static final short code2883 = 2883;
    public static final short code2884 = 2884;
    public static final short code2885 = 2885;
    public static final short code2886 = 2886;
    public static final short code2887 = 2887;
    public static final short code2888 = 2888;
    public static final short code2889 = 2889;
    /**
     * code261 to code272 run consecutively here while code257 to code260 appear earlier and
     * scattered; the compiler does not reject two names with the same value, so a new constant
     * should be checked against the whole list for duplicates.
     */
    public static final short code261 = 261;
    public static final short code262 = 262;
    public static final short code263 = 263;
    public static final short code264 = 264;
    public static final short code265 = 265;
    public static final short code266 = 266;
    public static final short code267 = 267;
    public static final short code268 = 268;
    public static final short code269 = 269;
    public static final short code270 = 270;
    public static final short code271 = 271;
    public static final short code272 = 272;
    /**
     * code513 to code522 close the list while code523 and code524 open it, so the 513 to 524 run
     * is split across both ends.
     */
    public static final short code513 = 513;
    public static final short code514 = 514;
    public static final short code515 = 515;
    public static final short code516 = 516;
    public static final short code517 = 517;
    public static final short code518 = 518;
    public static final short code519 = 519;
    public static final short code520 = 520;
    public static final short code521 = 521;
    public static final short code522 = 522;
    /**
     * Holds the single object; null until the first getInstance() call and never reset afterwards.
     */
    private static BleBaseLib instance;


    /**
     * Private so that getInstance() is the only way to obtain an object, which keeps every native
     * call on the same instance.
     */
    private BleBaseLib() {

    }

    /**
     * Logs at debug level with one space added in front; a null info still logs, as the word null,
     * because string concatenation turns null into that text.
     */
    public void logMessage(String info) {
        Log.d(TAG, " " + info);
    }

    /**
     * Logs only the first count bytes in hex. Arrays.copyOf pads with zero bytes when count
     * exceeds pChars.length, throws NegativeArraySizeException for a negative count and
     * NullPointerException for a null array; for example count 2 on a three-byte array logs just
     * the first two bytes.
     */
    public void logBytes(byte[] pChars, int count) {
        Log.d(TAG, "pchars " + AppUtils.bytesToHex(Arrays.copyOf(pChars, count)));
    }

    /**
     * Creates the object on the first call and returns that same object on every later call.
     */
    public static BleBaseLib getInstance() {
        if (instance == null) {
            instance = new BleBaseLib();
        }

        return instance;
    }

    // 1. 拿到数据后开启新线程
    // 2. 调用BLE发送函数发送拿数据
    public static void DataSend(byte[] btSrc, int cuLen) {
        Log.i(TAG,"[DataSend]");
        // The copy is taken before the thread starts, so the bytes sent are fixed at call time
        // even if the caller reuses btSrc right after; a cuLen larger than btSrc.length pads the
        // copy with zeros, and a negative cuLen throws here on the caller's thread.
        byte[] temp = Arrays.copyOf(btSrc, cuLen);
        // Logs the bytes actually queued; when padding occurred, the logged length is cuLen rather
        // than the caller's real data length.
        Log.i(TAG, "DataSend " + AppUtils.bytesToHex(temp) + " len " + cuLen);
        // Every call starts its own thread, so two back-to-back calls are not ordered by this
        // code: the second send can reach BleManager.sendData before the first.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any exception from sendData is caught and printed on the worker thread; by then
                // DataSend has already returned, so the caller is never told the send failed.
                try {
                    // Receives the copy, not btSrc; temp is never reassigned, which is what allows
                    // the anonymous Runnable to capture it.
                    BleManager.sendData(temp);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Native declaration: the body is supplied by native code through JNI, and calling it before
     * that code is bound throws UnsatisfiedLinkError. The JNI symbol is built from the package,
     * class and method name, so renaming or moving any of these natives breaks the link unless the
     * native side registers them explicitly.
     */
    public native void DeviceInit();

    /**
     * These are instance natives, so they are called on the object from getInstance(), and the
     * native body receives that object as its this reference.
     */
    public native void StartUp();

    public native void SysPower();

    /**
     * First of the data-taking natives: each pairs a byte array with a separately passed count,
     * and nothing on the Java side checks cuLen against arryData.length, so callers must keep the
     * two consistent.
     */
    public native void SysSound(byte[] arryData, int cuLen);

    public native void SysSoundInfo();

    public native void SysVolUp();

    public native void SysVolDown();

    public native void SysSetVol(byte[] arryData, int cuLen);

    public native void SysPlay();

    public native void SysPause();

    public native void SysNext();

    public native void SysPrev();

    public native void SysFF();

    public native void SysRew();

    public native void SysFastEnd();

    public native void SysNbandEq();

    public native void Sys3BandEq(byte[] arryData, int cuLen);

    public native void SysUserEq(byte[] arryData, int cuLen);

    public native void EqInfo();

    public native void EqCurTuningInfo(byte[] arryData, int cuLen);

    public native void Eq10Band(byte[] arryData, int cuLen);

    public native void Eq10BandInfo();

    public native void VolInfo();

    public native void ZoneInfo();

    public native void SysMute(byte[] arryData, int cuLen);

    public native void SysCdEject();

    public native void SysToneFunc(byte[] arryData, int cuLen);

    public native void ToneCurTuningInfo(byte[] arryData, int cuLen);

    public native void CurrentMode();

    public native void SysZoneSel(byte[] arryData, int cuLen);

    public native void SysIRInfo(byte[] arryData, int cuLen);

    public native void SysKeyBoardInfo(byte[] arryData, int cuLen);

    public native void MainVolInfo();

    public native void SysPmodeMediaOption(byte[] arryData, int cuLen);

    public native void GetFuncList();

    public native void SetupFuncList();

    public native void MediaPlayTotalInfo();

    public native void MediaStartInfo();

    public native void MediaPlayTime();

    public native void MediaTextInfo();

    public native void MediaTitle();

    public native void MediaArtist();

    public native void MediaAlbum();

    public native void SysControlStatus();

    public native void DiscType();

    public native void DiscPlayingInfo();

    public native void DiscPmodeRandom();

    public native void DiscPmodeIntro();

    public native void DiscPmodeRpt();

    public native void DiscRemotePlay();

    public native void RadioMode(byte[] arryData, int cuLen);

    public native void RadioSeekUp();

    public native void RadioSeekDown();

    public native void RadioTuneUp();

    public native void RadioTuneDown();

    public native void RadioTunePs(byte[] arryData, int cuLen);

    public native void DtvMode(byte[] arryData, int cuLen);

    public native void DabMode(byte[] arryData, int cuLen);

    public native void MobileMode(byte[] arryData, int cuLen);

    public native void UsbMode(byte[] arryData, int cuLen);

    public native void MediaUsbMode(byte[] arryData, int cuLen);

    public native void MediaDirInfo(byte[] arryData, int cuLen);

    public native void MediaCurDirInfo();

    public native void MediaUsb2Mode(byte[] arryData, int cuLen);

    public native void SdMode(byte[] arryData, int cuLen);

    public native void MediaSdMode(byte[] arryData, int cuLen);

    public native void MediaDiscMode(byte[] arryData, int cuLen);

    public native void AuxinMode(byte[] arryData, int cuLen);

    public native void FrontAuxinMode(byte[] arryData, int cuLen);

    public native void FrontVideoinMode(byte[] arryData, int cuLen);

    public native void RearAuxinMode(byte[] arryData, int cuLen);

    public native void RearVideoinMode(byte[] arryData, int cuLen);

    public native void GpsMode(byte[] arryData, int cuLen);

    public native void IpodMode(byte[] arryData, int cuLen);

    public native void PandoraMode(byte[] arryData, int cuLen);

    public native void MediaPlay(byte[] arryData, int cuLen);

    public native void SysOpenCameraView();

    public native void RadioLocInfo();

    public native void AtvMode(byte[] arryData, int cuLen);

    public native void BluetoothMode(byte[] arryData, int cuLen);

    public native void BtId3Title();

    public native void BtId3Artist();

    public native void BtId3Album();

    public native void MediaFixPlayInfo();

    public native void DabSeekPace();

    public native void DabDlsInfo();

    public native void DabSignal();

    public native void RDSInfo();

    public native void RDSTuning(byte[] arryData, int cuLen);

    public native void DabPtyType();

    public native void RGBInfo();

    public native void RGBTuning(byte[] arryData, int cuLen);

    public native void DabWorkState();

    public native void DabEpgFreq();

    public native void DabEpgName();

    public native void GetModelNum();

    public native void GetMachineName();

    public native void GetMarker();

    public native void GetFwVersion();

    public native void GetHwVersion();

    public native void LangSet(byte[] arryData, int cuLen);

    public native void LangSta();

    public native void RadioBandChange(byte[] arryData, int cuLen);

    public native void ManualType();

    public native void SteerLearnInfo();

    /**
     * The JNI symbol is derived from this exact name, so changing the spelling here alone would
     * break the link to the native body.
     */
    public native void Recieve(byte[] arryData, int cuLen);

    public native void MediaScrollUp(byte[] arryData, int cuLen);

    public native void MediaScrollDown(byte[] arryData, int cuLen);

    public native void SteerLearnExit();

    public native void SiriusxmMode(byte[] arryData, int cuLen);

    public native void WeatherMode(byte[] arryData, int cuLen);

    public native void SysAck();

    public native void SteerLearnClear();

    public native void RadioAutoStore();

    public native void RadioArea();

    public native void SteerLearnSet();

    public native void RadioPsInfo();

    public native void RadioPsSave(byte[] arryData, int cuLen);

    public native void RadioRdsOperateInfo(byte[] arryData, int cuLen);

    public native void RadioRdsInfo();

    public native void RadioPresetScan();

    public native void RadioFreqInfo();

    public native void RadioFreqDrag(byte[] arryData, int cuLen);

    public native void RadioCurFunc();

    public native void RadioTotalFreqInfo();

    public native void RadioStInfo();

    public native void SteerLearnSave(byte[] arryData, int cuLen);

    public native void DateTimeInfo();

    /**
     * Returns a byte produced on the native side; Java bytes are signed, so values above 127 read
     * as negative unless masked with & 0xFF.
     */
    public native byte ValueTask();

    /**
     * Both arrays are passed by reference, so the native body can write into arryData and tCode
     * and the caller sees those writes after the call returns, alongside the short result; a null
     * array reaches native code with no Java-side check.
     */
    public native short RequstBackTask(byte[] arryData, short tCode[]);

    /**
     * Byte result, signed like ValueTask's, so mask with & 0xFF before comparing against values
     * above 127.
     */
    public native byte GetRequest();

    public native void DateTimeTuning(byte[] arryData, int cuLen);

}
