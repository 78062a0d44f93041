/*
 * Gathers device facts for the app: locale and build fields, a numeric code for the device brand,
 * subscriber and device identifiers from TelephonyManager, and padded password strings. The
 * identifier methods use the application context from BaseApplication and turn failures into null
 * or an empty string instead of throwing. Both password methods pad the input with '6' to a fixed
 * length, and getEncryption then passes the bytes to AESUtils to get a key string.
 */
package com.norlenia.ubackup.util;

import android.content.Context;
import android.os.Build;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.norlenia.encryptionlibs.AESUtils;
import com.norlenia.ubackup.application.BaseApplication;
import com.norlenia.utillib.LogUtil;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

/**
 * 功能描述 ：系统信息
 */
public class SystemUtil {

    private final static String TAG = "SystemUtil";

    public static final String ADDKEY = "456456456456";

    /**
     * 　　* 取得系统当前语言
     * 　　* @return  当前系统语言
     */
    public static String getSystemLanguage() {
        // Returns only the language code of the default locale, without the country, for example
        // en for both en_US and en_GB.
        return Locale.getDefault().getLanguage();
    }
    /**
     * 　　* 取得系统所有语言

     　　* @return  系统所有语言
     　　*/
    public static Locale[] getSystemLanguageList() {
        return Locale.getAvailableLocales();
    }
    /**
     　　* 获取当前系统版本
     　　* @return 当前系统版本
     　　*/
    public static String getSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }
    /**
     　　* 获取设备型号
     　　* @return 手机型号
     　　*/
    public static String getSystemModel() {
        return android.os.Build.MODEL;
    }

    public static String getDeviceBrand(){
        return Build.BRAND;
    }

    /**
     * Compares case-insensitively against the brand constants below, so any capitalisation
     * matches. The first matching branch wins, and an unlisted brand returns 0. The argument must
     * not be null, because equalsIgnoreCase is called on it.
     */
    public static int getDeviceNum(String deviceBrand){
        int deviceNum=0;
        if(deviceBrand.equalsIgnoreCase(DEVICE_XIAOMI)){ //小米
            deviceNum=1;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_HUAWEI)){ //华为
            deviceNum=2;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_HONOR)){ //荣耀
            deviceNum=3;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_OPPO)){ //OPPO
            deviceNum=4;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_VIVO)){ //vivo
            deviceNum=5;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_ONEPLUS)){ //一加
            deviceNum=0;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_MOTOROLA)){ //摩托罗拉
            deviceNum=7;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_SAMSUNG)){ //三星
            deviceNum=8;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_NOKIA)){ //诺基亚
            deviceNum=10;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_MEIZU)){ //魅族
            deviceNum=9;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_SMARTISAN)){ //锤子
            deviceNum=11;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_360)){ //360
            deviceNum=12;
        }else if(deviceBrand.equalsIgnoreCase(DEVICE_LENOVO)){ //联想
            deviceNum=13;
        }

        return deviceNum;
    }

    /**
     * 一加手机品牌
     */
    public static final String DEVICE_ONEPLUS = "ONEPLUS"; //一加
    /**
     * HONOR手机品牌
     */
    public static final String DEVICE_HONOR = "Honor";
    /**
     * 小米手机品牌
     */
    public static final String DEVICE_XIAOMI = "Xiaomi";
    /**
     * 华为手机品牌
     */
    public static final String DEVICE_HUAWEI = "HUAWEI";
    /**
     * 摩托罗拉手机品牌
     */
    public static final String DEVICE_MOTOROLA = "Motorola";
    /**
     * YOTA手机品牌
     */
    public static final String DEVICE_YOTA = "YOTA";
    /**
     * OPPO 手机品牌
     */
    public static final String DEVICE_OPPO = "OPPO";
    /**
     * vivo 手机品牌
     */
    public static final String DEVICE_VIVO = "vivo";
    /**
     * 三星 手机品牌
     */
    public static final String DEVICE_SAMSUNG = "SAMSUNG";
    /**
     *  魅族手机品牌
     */
    public static final String DEVICE_MEIZU = "Meizu";
    /**
     *  锤子手机品牌
     */
    public static final String DEVICE_SMARTISAN = "Meizu";
    /**
     *  诺基亚 手机品牌
     */
    public static final String DEVICE_NOKIA = "Nokia";
    /**
     *  360 手机品牌
     */
    public static final String DEVICE_360 = "360";
    /**
     *  联想 手机品牌
     */
    public static final String DEVICE_LENOVO = "Lenovo";
    @Deprecated
    public static String getImsi() {
        String imsi = null;
        // Only active subscriptions count. With none, the method returns null before
        // TelephonyManager is used.
        List<SubscriptionInfo> list = SubscriptionManager.from(BaseApplication.getAppContext()).getActiveSubscriptionInfoList();
        int subId = 0;
        if (list == null || list.size() == 0) {
            return imsi;
        }else{
            // Each pass overwrites subId, so the id used below belongs to the last subscription in
            // the list.
            for (SubscriptionInfo subscriptionInfo : list) {
                subId = subscriptionInfo.getSubscriptionId();
            }
        }

        TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
        try {
            Class<?> cx = Class.forName("android.telephony.TelephonyManager");
            // getSubscriberId is called by reflection because its parameter type depends on the
            // release: int above LOLLIPOP and long on LOLLIPOP itself. Below LOLLIPOP neither
            // branch runs, and the result stays null.
            if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP) {
                Method getSubscriberId = cx.getMethod("getSubscriberId",
                        new Class[] { int.class });
                imsi = (String) getSubscriberId.invoke(telephonyManager, new Object[] { subId });
            }else if(android.os.Build.VERSION.SDK_INT == android.os.Build.VERSION_CODES.LOLLIPOP) {
                Method getSubscriberId = cx.getMethod("getSubscriberId",
                        new Class[] { long.class });
                imsi = (String) getSubscriberId.invoke(telephonyManager, new Object[] { (long) subId });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        LogUtil.i(TAG, "IMSI--" + imsi);
        return imsi;
    }

    /**
     * 获取设备 IMEI
     */
    public static final String getIMEI() {
        // Starts as an empty string, so callers get "" instead of null both when no id is reported
        // and when the lookup throws.
        String szImei = "";
        try{
            TelephonyManager telephonyManager = (TelephonyManager) BaseApplication.getAppContext().getSystemService(Context.TELEPHONY_SERVICE);
            szImei= telephonyManager.getDeviceId();
            if(null == szImei){
                szImei = "";
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return szImei;
    }


    /**
     * 功能描述：生成密码
     */
    public static String getPicEncryption(String pwd){
        StringBuffer tempbuffer = new StringBuffer();
        tempbuffer.append(pwd);
        tempbuffer.append(ADDKEY);
        // Pads pwd plus the fixed key with '6' up to 32 characters. When the combined string
        // already has 32 or more characters, the count is zero or negative, the loop does not run,
        // and nothing is cut.
        int i = 32 - tempbuffer.toString().length();
        for(int j = 0 ; j < i ; j ++){
            tempbuffer.append("6");
        }
        pwd = tempbuffer.toString();
        LogUtil.i(TAG,"pwd generated");
        return pwd;
    }


    /**
     * 功能描述：生成密码
     */
    public static String getEncryption(String pwd){
        StringBuffer tempbuffer = new StringBuffer();
        tempbuffer.append(pwd);
        // For example, "abc" has 3 characters, so 13 '6's are appended to give "abc6666666666666".
        // Input of 16 or more characters passes through unchanged.
        int i = 16 - tempbuffer.toString().length();
        for(int j = 0 ; j < i ; j ++){
            tempbuffer.append("6");
        }
        pwd = tempbuffer.toString();
        LogUtil.i(TAG,"pwd generated");
        // getBytes uses the platform default charset, so non-ASCII input produces more bytes than
        // characters.
        return AESUtils.generateSecretKey(pwd.getBytes());
    }
}
