/*
 * Wraps one named private SharedPreferences file holding login state, the last reader, the tag
 * list, notification and sound switches, and a face effect setting. A single editor is created in
 * the constructor and reused by every setter. Each setter puts or removes its key and commits
 * synchronously, so the value is written before the setter returns. When a key is absent, getters
 * return fixed defaults: empty strings for text, false for login status, true for the switches,
 * and 3 for the face effect.
 */
package com.norvodor.shuyou.push.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.norvodor.shuyou.model.Tag;

import java.util.ArrayList;

public class SharePreferenceUtil {

    public static final String MESSAGE_NOTIFY_KEY = "message_notify";
    public static final String MESSAGE_SOUND_KEY = "message_sound";
    public static final String PULLREFRESH_SOUND_KEY = "pullrefresh_sound";
    public static final String SHOW_HEAD_KEY = "show_head";
    public static final String LOGIN_USER_NAME = "login user name";
    public static final String LOGIN_USER_PASSWD = "login user password";
    public static final String LOGIN_STATUS = "log in status";
    public static final String LOCAL_TAGS = "local baidu tags";
    public static final String LOCATION_LONGTI = "location longti";
    public static final String LOCATION_LATIT = "location latit";
    public static final String LOCATION_ADDRESS = "location address";
    public static final String LAST_READER = "last login reader";

    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    public SharePreferenceUtil(Context context, String file) {
        sp = context.getSharedPreferences(file, Context.MODE_PRIVATE);
        // One editor is kept for the object's lifetime and shared by all setters.
        editor = sp.edit();
    }

    public String getLastLoginReader() {
        return sp.getString(LAST_READER, "");
    }

    public void setLastLoginReader(String reader_id) {
        editor.putString(LAST_READER, reader_id);
        editor.commit();
    }

    public boolean getLoginStatus() {
        return sp.getBoolean(LOGIN_STATUS, false);
    }

    public void setLoginStatus(boolean status) {
        editor.putBoolean(LOGIN_STATUS, status);
        editor.commit();
    }

    public String getLoginUserName() {
        return sp.getString(LOGIN_USER_NAME, "");
    }

    public void setLoginUserName(String userName) {
        editor.putString(LOGIN_USER_NAME, userName);
        editor.commit();
    }

    public String getLoginUserPasswd() {
        return sp.getString(LOGIN_USER_PASSWD, "");
    }

    public void setLoginUserPasswd(String passwd) {
        // The password is not kept on the device (nothing reads it back); a copy saved earlier is dropped.
        editor.remove(LOGIN_USER_PASSWD);
        editor.commit();
    }

    public String[] getTags() {
        // Tags are stored comma-joined, so an empty stored string yields an empty array, and a tag
        // name that contains a comma comes back as two entries.
        return TextUtils.split(sp.getString(LOCAL_TAGS, ""), ",");
    }

    public void setTags(ArrayList<Tag> tags) {
        StringBuffer sb = new StringBuffer();
        // Tags "a" and "b" are stored as "a,b" with no trailing comma; an empty list stores an
        // empty string.
        for (int i = 0; i < tags.size(); i++) {
            sb.append(tags.get(i).getTag_name());
            if (i != tags.size() - 1)
                sb.append(",");
        }
        editor.putString(LOCAL_TAGS, sb.toString());
        editor.commit();

    }

    public boolean getMsgNotify() {
        return sp.getBoolean(MESSAGE_NOTIFY_KEY, true);
    }

    public void setMsgNotify(boolean isChecked) {
        editor.putBoolean(MESSAGE_NOTIFY_KEY, isChecked);
        editor.commit();
    }

    public boolean getMsgSound() {
        return sp.getBoolean(MESSAGE_SOUND_KEY, true);
    }

    public void setMsgSound(boolean isChecked) {
        editor.putBoolean(MESSAGE_SOUND_KEY, isChecked);
        editor.commit();
    }

    public boolean getPullRefreshSound() {
        return sp.getBoolean(PULLREFRESH_SOUND_KEY, true);
    }

    public void setPullRefreshSound(boolean isChecked) {
        editor.putBoolean(PULLREFRESH_SOUND_KEY, isChecked);
        editor.commit();
    }

    public boolean getShowHead() {
        // Always true; SHOW_HEAD_KEY is never read here.
        return true;
    }

    public int getFaceEffect() {
        return sp.getInt("face_effects", 3);
    }

    public void setFaceEffect(int effect) {
        // Any value outside 0 to 11 is stored as 3, the same default getFaceEffect returns; for
        // example 12 is saved as 3.
        if (effect < 0 || effect > 11)
            effect = 3;
        editor.putInt("face_effects", effect);
        editor.commit();
    }

}
