/*
 * Stores and reads app settings and login state in one private SharedPreferences file opened in
 * the constructor. Getters read straight from that file with fixed defaults. Each setter writes
 * through one shared editor and commits at once, so the value is on disk before the setter
 * returns.
 */
package app.sales.ui;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {

    SharedPreferences prefs;
    SharedPreferences.Editor editor;
    Context context;
    int flags = 0;

    public AppPreferences(Context context) {
        this.context = context;
        // Mode 0 is Context.MODE_PRIVATE. The editor is taken once here and reused by every setter
        // below.
        prefs  = context.getSharedPreferences("EBarimtLogin", 0);
        editor = prefs.edit();
    }
    public Long getExitTime(){
        return prefs.getLong("exit_time",0L);
    }

    public boolean isVat(){
        // Returns true until setVat stores a value; isNxat below has the same default.
        return prefs.getBoolean("isvat",true);
    }
    public boolean isNxat(){
        return prefs.getBoolean("nxat",true);
    }
    public String getPrinterEmacAddress(){
        return prefs.getString("printemacadd","");
    }
    public String getPrinterName(){
        return prefs.getString("printername","");
    }
    public String getLoginUser(){
        return prefs.getString("loginuser","");
    }
    public boolean isLoggedIn(){
        return prefs.getBoolean("isLoggedIn",false);
    }
    // Setters

    public void setExitTime(Long value){
        // putLong takes a primitive long, so a null value throws NullPointerException on unboxing.
        editor.putLong("exit_time",value);
        editor.commit();
    }
    public void setImeiCode(String str){
        editor.putString("imeicode",str);
        editor.commit();
    }
    public void setBlock(boolean value){
        editor.putBoolean("block",value);
        editor.commit();
    }
    public void setVat(boolean value){
        editor.putBoolean("isvat",value);
        editor.commit();
    }
    /**
     * Both keys go into one commit, so the flag and the user name are written together.
     */
    public void setLogin(boolean isLogin, String user){
        editor.putBoolean("isLoggedIn",isLogin);
        editor.putString("loginuser",user);
        editor.commit();
    }
    public void setNxat(boolean value){
        editor.putBoolean("nxat",value);
        editor.commit();
    }
    public void setPrinter(String deviceName, String address){
        editor.putString("printername",deviceName);
        editor.putString("printemacadd",address);
        editor.commit();
    }
}
