/*
 * Keeps the app-wide active session and a per-user map of earlier logged-in sessions, and persists
 * both in the SharedPreferences file "prilarelSessions". Storage keys end with FVUrlBuilder's
 * current location, so each location reads and writes its own entries, and that location must be
 * set before init or any save. init restores both values, setActiveSession saves after every
 * change, and onDestroy saves again. getHistorySessions reads the map and returns at most the
 * three most recent logins.
 */
package com.prilarel.fvsdkbase;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prilarel.fvutils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 *
 * FVSessionManager
	管理多个会话
	在本地保存当前会话以及token
	保存最近、前三次登录成功的用户会话
 *
 */
public class FVSessionManager {
    /**
     * volatile so that the double-checked locking in getInstance publishes a fully built instance.
     */
    private static volatile FVSessionManager _instance = null;
    /**
     * Starts as an empty session with no user id. It can later become null, through
     * setActiveSession(null) or through a stored string that fails to parse.
     */
    public FVSession activeSession = new FVSession();
    public List<FVSession> historySessions;

    /**
     * Maps user id to session for non-anonymous "prilarel" accounts. There is one entry per user,
     * and a newer session replaces the older one.
     */
    private Map<String, FVSession> sessions = new HashMap<>();

    public static FVSessionManager getInstance() {
        if (_instance == null) {
            synchronized (FVSessionManager.class) {
                if (_instance == null) {
                    _instance = new FVSessionManager();
                }
            }
        }
        return _instance;
    }

    public FVSession getActiveSession() {
        return activeSession;
    }

    /**
     * Only sessions that have a user id, are not anonymous and come from the "prilarel" channel
     * enter the history map. Any session, null included, becomes active, and storage is written on
     * every call.
     */
    public  void  setActiveSession(Context context, FVSession newSession){
        if (newSession != null  && !Utils.isNullOrEmpty(newSession.getUserId())
            && !newSession.isAnonymous() && newSession.getChannel().equals("prilarel")) {
            sessions.put(newSession.getUserId(), newSession);
        }
        activeSession = newSession;
        saveSessions(context);
    }

    /**
     * Copies the map's values into a new list, sorts it by lastLoginAt from newest to oldest, and
     * keeps the first three. For example, logins at 100, 400, 200 and 300 return the sessions at
     * 400, 300 and 200. The returned sublist is a view of the new list, not of the map.
     */
    public  List<FVSession> getHistorySessions(){

        List<FVSession> allSessions = new ArrayList<FVSession>();
        Set<Map.Entry<String, FVSession>> allset = sessions.entrySet();
        Iterator<Map.Entry<String, FVSession>> it = allset.iterator();
        while (it.hasNext()) {
            Map.Entry<String, FVSession> entity = it.next();
            FVSession value = entity.getValue();
            allSessions.add(value);
        }
        Collections.sort(allSessions, new Comparator<FVSession>() {
            @Override
            public int compare(FVSession arg0, FVSession arg1) {
                long lastLoginAt0 = arg0.getLastLoginAt();
                long lastLoginAt1 = arg1.getLastLoginAt();
                // Returns 1 when arg1 is newer, so newer sessions sort first. Comparing the values
                // instead of subtracting them keeps the sign correct for any pair of longs.
                return lastLoginAt1 > lastLoginAt0 ? 1 : (lastLoginAt1 == lastLoginAt0 ? 0 : -1);
            }
        });
        if(allSessions.size()>3){
            allSessions = allSessions.subList(0,3);
        }
        return  allSessions;
    }

    public void init(Context context) {
        restoreSessions(context);
    }

    public void onDestroy(Context context){
        saveSessions(context);
    }

    /**
     * Each session is stored as its JSON text, a string value inside one outer JSON object keyed
     * by user id; getStorageSession parses each value a second time to match.
     */
    private void saveSessions(Context context){

        // 保存多用户的sessions数据
        JSONObject sessionsDict = new JSONObject();
        Iterator<Map.Entry<String, FVSession>> iterator = sessions.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, FVSession> entry = iterator.next();
            try {
                sessionsDict.put(entry.getKey(), entry.getValue().toJsonObject().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        SharedPreferences sp = context.getSharedPreferences("prilarelSessions", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(sessionsStoragePath(), sessionsDict.toString());
        // commit writes synchronously; its boolean result is not checked.
        editor.commit();

        // The active session is written only when it has a user id; otherwise the value stored
        // earlier is removed, so that the next start does not bring back a logged-out user.
        if (activeSession != null && !Utils.isNullOrEmpty(activeSession.getUserId())) {
            // 保存active session 数据
            SharedPreferences activesp = context.getSharedPreferences("prilarelSessions", Context.MODE_PRIVATE);
            SharedPreferences.Editor activeeditor = activesp.edit();
            activeeditor.putString(activeSessionStoragePath(), activeSession.toJsonObject().toString());
            activeeditor.commit();
        } else {
            // Reuses the editor already committed above, so this commit only removes the
            // active-session key.
            editor.remove(activeSessionStoragePath()).commit();
        }
    }

    /**
     * An empty or unreadable stored map leaves the in-memory map as it was instead of clearing it.
     * A stored active session that fails to parse sets activeSession to null.
     */
    private void restoreSessions(Context context){

        Map<String, FVSession> sessionsDict = getStorageSession(context);
        if (sessionsDict != null && sessionsDict.size() > 0) {
            sessions = sessionsDict;
        } else
            Timber.e("can't restore sessions from %s", sessionsStoragePath());

        SharedPreferences sp = context.getSharedPreferences("prilarelSessions", Context.MODE_PRIVATE);
        String jsonString = sp.getString(activeSessionStoragePath(), "");

        if(!TextUtils.isEmpty(jsonString)){
            activeSession = FVSession.createSessionFromString(jsonString);
        }else{
            Timber.e("can't restore sessions from %s", activeSessionStoragePath());
        }
    }

    public String sessionsStoragePath() {
        return "fvsessions-" + FVUrlBuilder.getInstance().getCurrentLocation();
    }

    public String activeSessionStoragePath() {
        return "fvactivesession-" + FVUrlBuilder.getInstance().getCurrentLocation();
    }

    /**
     * An empty stored string makes new JSONObject throw, which yields an empty map. An entry that
     * fails to parse stops the loop, but the entries read before it are kept.
     */
    private Map<String, FVSession> getStorageSession(Context context) {
        Map<String, FVSession> datas = new HashMap<String, FVSession>();
        SharedPreferences sp = context.getSharedPreferences("prilarelSessions", Context.MODE_PRIVATE);
        String result = sp.getString(sessionsStoragePath(), "");
        try {
            JSONObject itemObject = new JSONObject(result);
            JSONArray userIds = itemObject.names();
            if (userIds != null) {
                for (int j = 0; j < userIds.length(); j++) {
                    String uid = userIds.getString(j);
                    JSONObject fvSession = new JSONObject(itemObject.getString(uid));
                    FVSession value = FVSession.createSessionFromJsonObject(fvSession);
                    datas.put(uid, value);
                }
            }
        } catch (JSONException e) {
        }
        return datas;
    }
}
