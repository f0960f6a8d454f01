/*
 * Wraps one SharedPreferences file, opened in multi-process mode, with typed getter and setter
 * pairs for login details, the device address to connect to, display flags, location and cached
 * server text. Each setter writes through the one shared Editor and commits at once, so the value
 * has been written when the call returns. Each getter supplies its own default when its key is
 * absent: null for the login strings, -1 for the two integers, true for the two show flags, and
 * mostly empty text for cached data.
 */
package com.torrorix.kd.storage;

import android.content.Context;
import android.content.SharedPreferences;

public class SettingsPrefs
{
  private SharedPreferences prefs;
  private SharedPreferences.Editor edit;
  String cachedLoginName = null;

  public SettingsPrefs(Context context, String name)
  {
    // MODE_MULTI_PROCESS makes getSharedPreferences reload the file when another process has
    // changed it, so values written elsewhere show up after the file is reopened.
    this.prefs = context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    // Every setter reuses this one Editor, so each commit writes all edits made on it since the
    // previous commit.
    this.edit = this.prefs.edit();
  }

  public String getLoginName()
  {
    return this.prefs.getString("LoginName", null);
  }

  public void setLoginName(String userName)
  {
    this.edit.putString("LoginName", userName);
    this.edit.commit();
  }

  public String getLoginUserId()
  {
    return this.prefs.getString("LoginUserID", null);
  }

  public void setLoginUserId(String userID)
  {
    this.edit.putString("LoginUserID", userID);
    this.edit.commit();
  }

  public String getLoginPwd()
  {
    return this.prefs.getString("LoginPwd", null);
  }

  public void setLoginPwd(String pwd)
  {
    this.edit.putString("LoginPwd", pwd);
    this.edit.commit();
  }

  public int getLoginUserIdServerTag()
  {
    // -1 means no tag was stored; the user type uses the same default.
    return this.prefs.getInt("LoginUserIDServerTAG", -1);
  }

  public void setLoginUserIdServerTag(int serverTag)
  {
    this.edit.putInt("LoginUserIDServerTAG", serverTag);
    this.edit.commit();
  }

  public int getLoginUserType()
  {
    return this.prefs.getInt("LoginUserType", -1);
  }

  public void setLoginUserType(int type)
  {
    this.edit.putInt("LoginUserType", type);
    this.edit.commit();
  }

  public String getLoginUserIcon() {
    return this.prefs.getString("LoginUserIcon", null);
  }

  public void setLoginUserIcon(String icon) {
    this.edit.putString("LoginUserIcon", icon);
    this.edit.commit();
  }

  public String getLoginUserGender()
  {
    // Defaults to "m" when no gender has been saved.
    return this.prefs.getString("LoginUserGender", "m");
  }

  public void setLoginUserGender(String gender) {
    this.edit.putString("LoginUserGender", gender);
    this.edit.commit();
  }

  public void setWantConnectMacAddr(String wantConnectMacAddr) {
    this.edit.putString("kd_wantconnectmacaddr", wantConnectMacAddr);
    this.edit.commit();
  }

  public String getWantConnectMacAddr() {
    return this.prefs.getString("kd_wantconnectmacaddr", null);
  }

  public boolean isNeedShowDisclaimer()
  {
    // Both show flags default to true, so the disclaimer and the community entry stay on until
    // false is stored.
    return this.prefs.getBoolean("IsNeedshowdisclaimer", true);
  }

  public void setNeedShowDisclaimer(boolean isShowdisclaimer)
  {
    this.edit.putBoolean("IsNeedshowdisclaimer", isShowdisclaimer);
    this.edit.commit();
  }

  public boolean isNeedShowKfCommunity()
  {
    return this.prefs.getBoolean("isNeedshowKfCommunity", true);
  }

  public void setNeedShowKfCommunity(boolean isShowKfCommunity)
  {
    this.edit.putBoolean("isNeedshowKfCommunity", isShowKfCommunity);
    this.edit.commit();
  }

  public String getCurrentShortName()
  {
    // Defaults to "CN" when nothing is stored.
    return this.prefs.getString("CurrentShortName", "CN");
  }

  public void setCurrentShortName(String currentShortName)
  {
    this.edit.putString("CurrentShortName", currentShortName);
    this.edit.commit();
  }

  public String getSupportCenterData()
  {
    return this.prefs.getString("supportCenterData", null);
  }
  public void setSupportCenterData(String supportCenterData) {
    this.edit.putString("supportCenterData", supportCenterData);
    this.edit.commit();
  }

  public String getLastLat() {
    // Coordinates are kept as text, and both latitude and longitude read as "0.000000" until set.
    return this.prefs.getString("lastlat", "0.000000");
  }

  public void setLastLat(String lastLat) {
    this.edit.putString("lastlat", lastLat);
    this.edit.commit();
  }

  public String getLastLng() {
    return this.prefs.getString("lastlng", "0.000000");
  }

  public void setLastLng(String lastLng) {
    this.edit.putString("lastlng", lastLng);
    this.edit.commit();
  }

  public String getAllCarBrandsData() {
    return this.prefs.getString("allcarbrandsdata", "");
  }

  public void setAllCarBrandsData(String allCarBrandsData) {
    this.edit.putString("allcarbrandsdata", allCarBrandsData);
    this.edit.commit();
  }

  public String getAllBinAndVerData() {
    return this.prefs.getString("allbinandverdata", "");
  }

  public void setAllBinAndVerData(String allBinAndVerData) {
    this.edit.putString("allbinandverdata", allBinAndVerData);
    this.edit.commit();
  }

  public String getLastHistoryUpdate() {
    return this.prefs.getString("lastHistoryUpdate", "");
  }

  public void setLastHistoryUpdate(String lastupdatetime) {
    // A null time is stored as an empty string, the same as the getter's default, so a value saved
    // here never reads back as null.
    if (lastupdatetime == null) {
      lastupdatetime = "";
    }
    this.edit.putString("lastHistoryUpdate", lastupdatetime);
    this.edit.commit();
  }

  public String getHistoryKdNewProduct() {
    return this.prefs.getString("historykdnewproduct", "");
  }

  public void setHistoryKdNewProduct(String data) {
    this.edit.putString("historykdnewproduct", data);
    this.edit.commit();
  }

  public String getPushMsg() {
    return this.prefs.getString("_pushmsg", "");
  }

  public void setPushMsg(String data) {
    this.edit.putString("_pushmsg", data);
    this.edit.commit();
  }

  public String getKdAdvMsg() {
    return this.prefs.getString("_kdadvmsg", "");
  }

  public void setKdAdvMsg(String data) {
    this.edit.putString("_kdadvmsg", data);
    this.edit.commit();
  }

  public String getMatRemote() {
    return this.prefs.getString("_matremote", "");
  }

  public void setMatRemote(String data) {
    this.edit.putString("_matremote", data);
    this.edit.commit();
  }

  public String getImageNameData() {
    // Unlike the other cached strings, this one defaults to "none" instead of empty text.
    return this.prefs.getString("imageNameData", "none");
  }

  public void setImageNameData(String data) {
    this.edit.putString("imageNameData", data);
    this.edit.commit();
  }

  public String getMainTitle() {
    return this.prefs.getString("kd_maintitle", "");
  }

  public void setMainTitle(String title) {
    this.edit.putString("kd_maintitle", title);
    this.edit.commit();
  }

  public String getIndexBigPic() {
    // Returns a fixed non-empty default string when nothing has been stored.
    return this.prefs.getString("kd_indexbigpic", "10,,,1,#|");
  }

  public void setIndexBigPic(String indexbigpic) {
    this.edit.putString("kd_indexbigpic", indexbigpic);
    this.edit.commit();
  }

  public String getIndexPicCache() {
    return this.prefs.getString("kd_indexpiccache", "");
  }

  public void setIndexPicCache(String indexpiccache) {
    this.edit.putString("kd_indexpiccache", indexpiccache);
    this.edit.commit();
  }

  /**
   * Removes every key in this file, login data included, and commits the change at once.
   */
  private void clearAll()
  {
    this.edit.clear();
    this.edit.commit();
  }
}
