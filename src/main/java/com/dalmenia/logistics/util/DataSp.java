/*
 * Keeps the app's login, user, vehicle, personal-profile and display settings in one shared object
 * and mirrors them to the private SharedPreferences file named by SETTING_FILE. Callers get the
 * single instance and call load to fill every field from the file. They then read or change fields
 * through the getters and setters, and call save to write them all back. load and save use the
 * same key string for each field, and a key missing from the file yields the default written in
 * load. Clean resets every field to a fixed value and then saves, so the file is overwritten as
 * well.
 */
package com.dalmenia.logistics.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.dalmenia.logistics.Global;

/**
 * @function 配置文件类，保存程序的配置信息
 */
public class DataSp  {

    /**
     * Preference file name used by both load and save; renaming it makes load see an empty file,
     * so every field falls back to its default.
     */
    public static final String SETTING_FILE = "settings";
    /**
     * Shared by the fontSize initializer, by load when no fontSize key is stored, and by Clean, so
     * all three paths agree on the starting size.
     */
    public static final int defaultSize=16;

    /**
     * Created lazily by getInstance; every caller gets this one object, so a field changed in one
     * place is seen everywhere in the process.
     */
    private static DataSp mInstance;

    private boolean hasRegister = false; //是否注册
    private String loginName; // 登录名
    private String loginPwd; // 密码

    /**
     * load also copies this value into Global.USERID; later setUserId calls do not update that
     * static.
     */
    private String userId; // 用户ID

    /**
     * This and hasAutoLogin start true here, in load's defaults and in Clean, so a fresh install
     * has both options on; keep the three places in step when changing either.
     */
    private boolean hasRemember = true;// 记住密码选项，默认状态为true
    private boolean hasAutoLogin = true;// 自动登录选项，默认状态为true
    private boolean bitChangeUserInfo=false;//是否免插件模式
    private boolean hasCar = false;// 是否车辆信息


    private String netTime;//服务器时间
    private String tel;//联系电话
    private int resendTime;//重发次数
    private int reResendTime;//快速重发次数
    /**
     * load falls back to 0 when the key is absent, but Clean stores 300. After Clean, a later load
     * therefore reads 300, not 0.
     */
    private int getGpsTime;//获取GPS时间间隔
    /**
     * The initializer, load's default and Clean all use this same number, so an ID that was never
     * set reads back identically on every path.
     */
    private int diffDay = -100000000;//认证倒计时剩余天数

    private String carNo;// 车牌号
    private String carType;// 牌号类型
    private String carLength;// 长度
    private String carWeight;// 载重
    private String carUser;// 第一承包人
    private String carMobile;// 第一承包人联系方式
    private String userTypeName; // 个人用户类型
    private String carID;//第一承包人身份证号
    private String carUser1;//第二承包人
    private String carMobile1;//第二承包人联系方式
    private String carID1;//第二承包人身份证号
    private String engineNo;//发动机号
    private String checkDate;//审车日期
    private String buyDate;//购买日期
    private String expectTo;//运营区域
    private String unitName;//车主单位
    /**
     * load's default here is a non-empty status text, while Clean stores an empty string. After
     * Clean, a later load returns the empty string rather than that default.
     */
    private String imgCheckStatus;//图片审核状态
    private String imgCheckResult;//图片审核结果


    private boolean hasInfo = false;//是否设置个人信息
    private String charLoginName;
    private String charProv; // 所在省
    private String charCity; // 所在城市
    private String charOtherCity; // 经营区域

    private String charName;// 姓名
    private String dtThruDate; //证件到期日期
    private String charMobile; // 手机号码
    private String charPhone1;
    private String charPhone2;//公用机类别
    private String charPhone3;//自用机类别

    /**
     * These four version strings are only stored and restored as opaque text; nothing in this
     * class compares or parses them.
     */
    private String cityVer;
    private String provVer;
    private String areaVer;
    private String dataVer;



    private int fontSize = defaultSize;// 字体
    private boolean openSkin= false; // 样式
    /**
     * openRing and openVibrator start false here, but load defaults them to true and Clean sets
     * true. Before load they read false; after load on a file without these keys they read true.
     */
    private boolean openRing = false;// 提示音
    private boolean openVibrator = false;// 震动
    private boolean bitIfLookPhone=false;//自用电话是否可见
    private boolean bitIfTemp=false;//是否开启临时信息节点
    private boolean cleanError=false;//是否自动清理异常信息
    /**
     * Like openRing, this is false until load runs, and true after load when no key is stored,
     * because load's default and Clean both use true.
     */
    private boolean receiveMsg=false;//是否启动紧急短信接收

    /**
     * Builds the instance on the first call and returns the same one afterwards; its fields hold
     * their initializer values until load is called.
     */
    public static DataSp getInstance() {
        if (null == mInstance) {
            mInstance = new DataSp();
        }
        return mInstance;
    }

    /**
     * Private, so getInstance is the only way to obtain an object.
     */
    private DataSp() {
    }


    /**
     * Overwrites every field with the stored value, or with the second argument of each get call
     * when the key is missing. It never reports a problem and always returns true.
     */
    public boolean load(Context context) {
        // load and save must open the same file name with the same mode, or one would not see what
        // the other wrote.
        SharedPreferences preference = context.getSharedPreferences(SETTING_FILE,
                Context.MODE_PRIVATE);
        userId = preference.getString("userId",  "");
        // Mirrors the loaded ID into a global static so code reading Global.USERID sees the same
        // value; it changes again only on the next load.
        Global.USERID=userId;
        loginName = preference.getString("loginName", "");// 注册登录名
        loginPwd = preference.getString("loginPwd", "");// 密码
        // Contact number used when none has been saved; Clean writes this same text back.
        tel=preference.getString("tel", "010-12345678");//联系电话
        hasRegister=preference.getBoolean("hasRegister",false);//是否注册
        hasRemember = preference.getBoolean("hasRemember",true);// 是否记住密码
        hasAutoLogin = preference.getBoolean("hasAutoLogin",true);// 是否自动登录
        bitChangeUserInfo = preference.getBoolean("bitChangeUserInfo",false);//是否为免插件模式
        // When missing, this falls back to "1", whereas Clean stores an empty string, so the two
        // reset paths give different netTime values.
        netTime = preference.getString("netTime", "1");
        diffDay=preference.getInt("diffDay", -100000000);//认证剩余天数
        resendTime=preference.getInt("resendTime", 0);//重发次数
         reResendTime=preference.getInt("reResendTime", 0);//快速重发次数
         getGpsTime=preference.getInt("getGpsTime", 0);//获取GPS时间间隔

        // Vehicle fields start here; each missing string key comes back as an empty string, so
        // callers see "" rather than null after load.
        hasCar = preference.getBoolean("hasCar",false);// 是否添加车辆信息
        carNo = preference.getString("carNo", "");// 车牌号
        carType = preference.getString("carType", "");// 牌号类型
        carLength=preference.getString("carLength", "");//长度
        carWeight=preference.getString("carWeight","");//载重
        carUser=preference.getString("carUser", "");//承包人
        carMobile=preference.getString("carMobile", "");//联系方式
        carID=preference.getString("carID", "");//身份证号
        carUser1=preference.getString("carUser1", "");//第二承包人
        carMobile1=preference.getString("carMobile1", "");//第二承包人联系人
        carID1=preference.getString("carID1", "");//第二承包人身份证号
        engineNo=preference.getString("engineNo", "");//发动机号
        checkDate=preference.getString("checkDate","");//审车日期
        buyDate=preference.getString("buyDate","");//购买日期


        expectTo=preference.getString("expectTo", "");//前往区域
        imgCheckStatus=preference.getString("imgCheckStatus", "未认证");//图片审核状态
        imgCheckResult=preference.getString("imgCheckResult", "");//图片审核结果
        // Personal-profile fields follow; like the vehicle fields, each string defaults to empty
        // when the key is absent.
        hasInfo = preference.getBoolean("hasInfo",false);// 是否设置个人信息
        charLoginName = preference.getString("charLoginName", "");
        charProv = preference.getString("charProv", ""); //所在省
        charCity = preference.getString("charCity", ""); //所在城市
        charOtherCity = preference.getString("charOtherCity", ""); //经营区域
        charName = preference.getString("charName", "");// 姓名
        dtThruDate=preference.getString("dtThruDate", "");// 证件到期日期
        userTypeName=preference.getString("userTypeName", ""); // 个人用户类型
        charMobile=preference.getString("charMobile", "");
        charPhone1=preference.getString("charPhone1", "");
        charPhone2=preference.getString("charPhone2", "");
        charPhone3=preference.getString("charPhone3", "");
        unitName=preference.getString("unitName", "");
        dataVer=preference.getString("dataVer", "");
        provVer=preference.getString("provVer", "");
        cityVer=preference.getString("cityVer", "");
        areaVer=preference.getString("areaVer", "");
        // A stored fontSize wins; otherwise defaultSize is used, as in the initializer.
        fontSize = preference.getInt("fontSize", defaultSize);// 字体
        openSkin = preference.getBoolean("openSkin", false);// 样式
        openRing = preference.getBoolean("openRing",true);// 铃声模式
        openVibrator = preference.getBoolean("openVibrator", true);// 振动模式
        bitIfLookPhone=preference.getBoolean("bitIfLookPhone",false);// 自用电话是否可见
        bitIfTemp=preference.getBoolean("bitIfTemp",false);// 是否开启临时信息节点
        cleanError=preference.getBoolean("cleanError",false);//是否自动清理异常信息
        receiveMsg=preference.getBoolean("receiveMsg",true);//是否启动紧急短信接收


        return true;
    }

    /**
     * Puts every field into one Editor and commits once, so all keys are written together. It
     * returns commit's result, which is true when the values reached storage; commit runs on the
     * calling thread.
     */
    public boolean save(Context context) {
        SharedPreferences preference = context.getSharedPreferences(SETTING_FILE,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        // A null String field passed to putString removes that key, so the next load returns the
        // default from load. Saving before any load can therefore clear stored strings.
        editor.putString("userId", userId);
        editor.putBoolean("hasRegister", hasRegister);// 是否注册
        editor.putString("loginName", loginName);// 注册登录名
        editor.putString("loginPwd", loginPwd);// 密码
        editor.putString("tel",tel);//联系电话
        editor.putBoolean("hasRemember", hasRemember);// 是否记住密码
        editor.putBoolean("hasAutoLogin", hasAutoLogin);// 是否自动登录
        editor.putBoolean("bitChangeUserInfo", bitChangeUserInfo);// 是否为免插件模式
        // Ints and booleans are always written as their current values; unlike strings, they
        // cannot be cleared by a null.
        editor.putInt("diffDay", diffDay);// 认证剩余天数
        editor.putInt("resendTime", resendTime);// 重发次数
        editor.putInt("reResendTime", reResendTime);// 快速重发次数
        editor.putInt("getGpsTime", getGpsTime);//获取GPS时间间隔

        editor.putBoolean("hasCar", hasCar);// 是否车辆信息
        editor.putString("carNo", carNo);// 车牌号
        editor.putString("carType", carType);// 牌号类型
        editor.putString("carLength", carLength);// 长度
        editor.putString("carWeight", carWeight);// 载重
        editor.putString("carUser", carUser);// 承包人
        editor.putString("carMobile", carMobile);// 联系方式
        editor.putString("carID", carID);// 身份证号
        editor.putString("carUser1", carUser1);// 第二承包人
        editor.putString("carMobile1", carMobile1);// 第二承包人联系方式
        editor.putString("carID1", carID1);// 第二承包人身份证号
        editor.putString("engineNo", engineNo);// 发动机号
        editor.putString("checkDate", checkDate);// 审车日期
        editor.putString("buyDate", buyDate);// 购买日期
        // Key order inside the Editor does not matter, because commit applies all changes at once.
        editor.putString("netTime", netTime);
        editor.putString("expectTo", expectTo);// 前往省市
        editor.putString("imgCheckStatus", imgCheckStatus);// 图片审核状态
        editor.putString("imgCheckResult", imgCheckResult);// 图片审核结果
        editor.putBoolean("hasInfo", hasInfo);// 是否设置个人信息
        editor.putString("charLoginName", charLoginName);
        editor.putString("charProv", charProv); // 所在省
        editor.putString("charCity", charCity); // 所在城市
        editor.putString("charOtherCity", charOtherCity); // 经营区域
        editor.putString("charName", charName); // 姓名
        editor.putString("dtThruDate", dtThruDate); //证件到期日期
        editor.putString("userTypeName", userTypeName);
        editor.putString("charMobile", charMobile);
        editor.putString("charPhone1", charPhone1);
        editor.putString("charPhone2", charPhone2);
        editor.putString("charPhone3", charPhone3);
        editor.putString("unitName", unitName);
        editor.putString("dataVer", dataVer);
        editor.putString("provVer", provVer);
        editor.putString("cityVer", cityVer);
        editor.putString("areaVer", areaVer);
        editor.putInt("fontSize", fontSize);
        editor.putBoolean("openSkin", openSkin);
        editor.putBoolean("openRing", openRing);
        editor.putBoolean("openVibrator", openVibrator);
        editor.putBoolean("bitIfLookPhone", bitIfLookPhone);
        editor.putBoolean("bitIfTemp", bitIfTemp);
        editor.putBoolean("cleanError", cleanError);
        editor.putBoolean("receiveMsg", receiveMsg);
        // The same Editor is never reused; each save opens a fresh one from the preferences.
        return editor.commit();
    }
    public boolean isHasRegister() {
        return hasRegister;
    }

    /**
     * Like every setter here, this changes only the in-memory field; nothing reaches the file
     * until save or Clean runs.
     */
    public void setHasRegister(boolean hasRegister) {
        this.hasRegister = hasRegister;
    }

    public boolean isHasRemember() {
        return hasRemember;
    }

    public void setHasRemember(boolean hasRemember) {
        this.hasRemember = hasRemember;
    }

    public boolean isHasAutoLogin() {
        return hasAutoLogin;
    }

    public void setHasAutoLogin(boolean hasAutoLogin) {
        this.hasAutoLogin = hasAutoLogin;
    }

    public String getLoginName() {
        return loginName;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public String getLoginPwd() {
        return loginPwd;
    }

    public void setLoginPwd(String loginPwd) {
        this.loginPwd = loginPwd;
    }


    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public boolean isHasCar() {
        return hasCar;
    }

    public void setHasCar(boolean hasCar) {
        this.hasCar = hasCar;
    }


    public String getCarLength() {
        return carLength;
    }

    public void setCarLength(String carLength) {
        this.carLength = carLength;
    }

    public String getCarMobile() {
        return carMobile;
    }

    public void setCarMobile(String carMobile) {
        this.carMobile = carMobile;
    }

    public String getCarUser() {
        return carUser;
    }

    public void setCarUser(String carUser) {
        this.carUser = carUser;
    }

    public String getCarWeight() {
        return carWeight;
    }

    public void setCarWeight(String carWeight) {
        this.carWeight = carWeight;
    }

    public String getExpectTo() {
        return expectTo;
    }

    public void setExpectTo(String expectTo) {
        this.expectTo = expectTo;
    }

    public int getResendTime() {
        return resendTime;
    }

    public void setResendTime(int resendTime) {
        this.resendTime = resendTime;
    }
 public int getGetGpsTime() {
        return getGpsTime;
    }

    public void setGetGpsTime(int getGpsTime) {
        this.getGpsTime = getGpsTime;
    }
    public boolean isHasInfo() {
        return hasInfo;
    }

    public void setHasInfo(boolean hasInfo) {
        this.hasInfo=hasInfo;
    }


    public String getCharLoginName() {
        return charLoginName;
    }

    public void setCharLoginName(String charLoginName)
    {
        this.charLoginName=charLoginName;
    }

    public String getCharCity() {
        return charCity;
    }

    public void setCharCity(String charCity) {
        this.charCity=charCity;
    }
    public String getCharName() {
        return charName;
    }

    public void setCharName(String charName) {
        this.charName=charName;
    }
    public String getCarNo() {
        return carNo;
    }

    public void setCarNo(String carNo) {
        this.carNo=carNo;
    }
    public String getCarType() {
        return carType;
    }

    public void setCarType(String carType) {
        this.carType=carType;
    }
    public String getCharProv() {
        return charProv;
}
    public void setCharProv(String charProv) {
        this.charProv=charProv;
    }
    public String getDtThruDate() {
        return dtThruDate;
    }
    public void  setDtThruDate(String dtThruDate){
        this.dtThruDate=dtThruDate;
    }
    public String getUserTypeName() {
        return userTypeName;
    }
    public void  setUserTypeName(String userTypeName){
        this.userTypeName=userTypeName;
    }
    public String getCharPhone1() {
        return charPhone1;
    }
    public void setCharPhone1(String charPhone1){
        this.charPhone1=charPhone1;
    }
    public String getCharPhone2() {
        return charPhone2;
    }
    public void setCharPhone2(String charPhone2){
        this.charPhone2=charPhone2;
    }
    public String getCharPhone3() {
        return charPhone3;
    }
    public void setCharPhone3(String charPhone3){
        this.charPhone3=charPhone3;
    }
    public boolean isOpenVibrator() {
        return openVibrator;
    }

    public void setOpenVibrator(boolean openVibrator) {
        this.openVibrator = openVibrator;
    }
    public boolean isOpenRing() {
        return openRing;
    }
    public void setOpenRing(boolean openRing){
        this.openRing=openRing;
    }
    public int getReResendTime() {
        return reResendTime;
    }

    public void setReResendTime(int reResendTime) {
        this.reResendTime=reResendTime;
    }
  public boolean isBitIfLookPhone() {
        return bitIfLookPhone;
    }

    public void setBitIfLookPhone(boolean bitIfLookPhone) {
        this.bitIfLookPhone=bitIfLookPhone;
    }
    public boolean isBitIfTemp() {
        return bitIfTemp;
    }
    public void setBitIfTemp(boolean bitIfTemp) {
        this.bitIfTemp=bitIfTemp;
    }
    public String getTel() {
        return tel;
    }
    public void setTel(String tel) {
        this.tel=tel;
    }
    public String getCharOtherCity() {
        return charOtherCity;
    }

    public void setCharOtherCity(String charOtherCity) {
        this.charOtherCity=charOtherCity;
    }
    public boolean isOpenSkin() {
        return openSkin;
    }
    public void setOpenSkin(boolean openSkin) {
        this.openSkin=openSkin;
    }
    public int getFontSize() {
        return fontSize;
    }
    public void setFontSize(int fontSize) {
        this.fontSize=fontSize;
    }
    public boolean isCleanError() {
        return cleanError;
    }
    public void setCleanError(boolean cleanError) {
        this.cleanError=cleanError;
    }
    public String getUnitName() {
        return unitName;
    }
    public void setUnitName(String unitName) {
        this.unitName=unitName;
    }
    public boolean isBitChangeUserInfo() {
        return bitChangeUserInfo;
    }
    public void setBitChangeUserInfo(boolean bitChangeUserInfo) {
        this.bitChangeUserInfo=bitChangeUserInfo;
    }
    public String getProvVer() {
        return provVer;
    }
    public void setProvVer(String provVer) {
        this.provVer=provVer;
    }
    public String getCityVer() {
        return cityVer;
    }
    public void setCityVer(String cityVer) {
        this.cityVer=cityVer;
    }
    public String getAreaVer() {
        return areaVer;
    }
    public void setAreaVer(String areaVer) {
        this.areaVer=areaVer;
    }
    public String getCharMobile() {
        return charMobile;
    }
    public void setCharMobile(String charMobile) {
        this.charMobile=charMobile;
    }
    public String getDataVer() {
        return dataVer;
    }
    public void setDataVer(String dataVer) {
        this.dataVer=dataVer;
    }
    public String getImgCheckStatus() {
        return imgCheckStatus;
    }
    public void setImgCheckStatus(String imgCheckStatus) {
        this.imgCheckStatus=imgCheckStatus;
    }
    public String getCarID() {
        return carID;
    }
    public void setCarID(String carID) {
        this.carID=carID;
    }
    public String getCarUser1() {
        return carUser1;
    }
    public void setCarUser1(String carUser1) {
        this.carUser1=carUser1;
    }
    public String getCarMobile1() {
        return carMobile1;
    }
    public void setCarMobile1(String carMobile1) {
        this.carMobile1=carMobile1;
    }
    public String getCarID1() {
        return carID1;
    }
    public void setCarID1(String carID1) {
        this.carID1=carID1;
    }
    public String getEngineNo() {
        return engineNo;
    }
    public void setEngineNo(String engineNo) {
        this.engineNo=engineNo;
    }
    public String getCheckDate() {
        return checkDate;
    }
    public void setCheckDate(String checkDate) {
        this.checkDate=checkDate;
    }
    public String getBuyDate() {
        return buyDate;
    }
    public void setBuyDate(String buyDate) {
        this.buyDate=buyDate;
    }
    public String getNetTime() {
        return netTime;
    }
    public void setNetTime(String netTime) {
        this.netTime=netTime;
    }
    public int getDiffDay() {
        return diffDay;
    }
    public void setDiffDay(int diffDay) {
        this.diffDay=diffDay;
    }
    /**
     * 清除配置信息，特殊情况下使用
     */
    public void Clean(Context context){
        // Fields are reset in memory first; until the save at the end runs, the file still holds
        // the old values. Global.USERID is not touched, so it keeps the old ID until the next
        // load.
        setUserId("");//用户ID
        setHasRegister(false);//是否注册
        setLoginName("");//用户名
        setLoginPwd("");//用户密码

        // Same fallback number that load uses when no tel is stored.
        setTel("010-12345678");//联系电话

        setHasRemember(true);//是否记住密码
        setHasAutoLogin(true);//是否自动登录
        setBitChangeUserInfo(false);//是否为免插件模式

        // Same number as the field initializer and load's default, so all three start points
        // match.
        setDiffDay(-100000000);//认证剩余天数
        setResendTime(0);//重发次数
        setReResendTime(0);//快速重发次数
        // Differs from load's fallback of 0; after Clean, this 300 is what gets persisted and
        // later loaded.
        setGetGpsTime(300);//获取GPS间隔时间

        setHasCar(false);//是否添加车辆信息
        setCarNo("");//车牌号
        setCarType("");//牌号类型
        setCarLength("");//车辆长度
        setCarWeight("");//车辆载重
        setCarUser("");//第一承包人
        setCarMobile("");//第一承包人联系方式
        setCarID("");//第一承包人身份证号
        setCarUser1("");//第二承包人
        setCarMobile1("");//第二承包人联系方式
        setCarID1("");//第二承包人身份证号
        setEngineNo("");//发动机号
        setCheckDate("");//审车日期
        setBuyDate("");//购车日期
        // Stores an empty string, not the "1" that load uses when the key is missing.
        setNetTime("");
        setExpectTo("");//前往城市
        // Stores an empty string; load would supply its non-empty default only if the key were
        // absent, so after Clean it returns "".
        setImgCheckStatus("");//审核状态
        setImgCheckResult("");//审核结果
        setUserTypeName("");//个人用户类型
        setHasInfo(false);//是否设置个人信息
        setCharLoginName("");
        setCharProv(""); //所在省
        setCharCity(""); //所在城市
        setCharOtherCity(""); //经营区域
        setCharName("");//姓名
        setDtThruDate(""); //证件到期日期
        setCharPhone1("");
        setCharMobile("");//手机号码
        setCharPhone2("");//公用机类别
        setCharPhone3("");//自用机类别

        setUnitName("");//单位名称
        setDataVer("");//数据版本
        setProvVer("");//省份版本
        setCityVer("");//城市版本
        setAreaVer("");//区域版本
        setFontSize(defaultSize); //自定义字体
        setOpenSkin(false); //自定义样式
        // Matches load's defaults for ring and vibrate, not the false field initializers.
        setOpenRing(true); //提示音
        setOpenVibrator(true); //振动
        setBitIfLookPhone(false); //电话是否可见
        setBitIfTemp(false);//是否开启临时节点
        setCleanError(false);//是否自动清理异常信息
        setReceiveMsg(true);//是否接收紧急短信

        // Writes the reset values through commit; Clean does not use the returned flag.
        save(context);

    }

    public String getImgCheckResult() {
        return imgCheckResult;
    }

    /**
     * Also reset by Clean and written by save under the imgCheckResult key.
     */
    public void setImgCheckResult(String imgCheckResult) {
        this.imgCheckResult = imgCheckResult;
    }

    public boolean isReceiveMsg() {
        return receiveMsg;
    }

    /**
     * Memory only, like the other setters; call save to keep it across restarts.
     */
    public void setReceiveMsg(boolean receiveMsg) {
        this.receiveMsg = receiveMsg;
    }

}
