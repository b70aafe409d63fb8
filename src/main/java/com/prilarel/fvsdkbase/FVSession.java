/*
 * Holds one user's login session (identity, access token, expiry in Unix seconds, last login time,
 * login count, channel and a binding string) behind one lock, so every accessor can be called from
 * any thread. A session counts as opened only while its state reports open and more than ten
 * minutes remain before expiresAt. toJsonObject and createSessionFromJsonObject form a round trip
 * over the same keys: the nickname is stored as "nick_name", the channel as "sdk" and the binding
 * as "bindings". createSessionFromString wraps that parsing and yields null for text that is not
 * valid JSON. isGuest is never serialized, so a restored session always starts as a non-guest.
 */
package com.prilarel.fvsdkbase;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会话管理类
 */
public class FVSession implements Serializable {
	private static final long serialVersionUID = 1L;

	public static final String TAG = FVSession.class.getCanonicalName();

    private String userId = "";
	private String accessToken = "";
	/**
	 * Seconds since the epoch, compared in willExpire against the current time in seconds; the
	 * default 0 makes the session always read as about to expire.
	 */
	private long expiresAt = 0L;
	private long lastLoginAt = 0L;

	/**
	 * Not set by the full constructor, so createSessionFromJsonObject sets it afterwards through
	 * loginCounter(int).
	 */
	private int loginCounter = 0;
	private String userNickName = "";
	private String userEmail = "";
	private String userMobile = "";

	private boolean isGuest = false;
	/**
	 * True only for a session made with the no-argument constructor; the full constructor takes
	 * the value from its caller.
	 */
	private boolean isAnonymous = true;
	private String channel = "";
    /**
     * JSON text kept as a plain string, and written back under "bindings" as a string value rather
     * than a nested object.
     */
    private String binding = "{}";

	private FVSessionState state = FVSessionState.CREATED;

  /**
   * Guards every field. All accessors, toJsonObject and willExpire take it, and isOpened depends
   * on the lock being reentrant when it calls willExpire. An empty array, so that it serializes.
   */
  private final Object lock = new Object[0];

	public FVSession() {
	}

  /**
   * isGuest is forced to false and loginCounter stays 0 here, so callers must use isGuest(boolean)
   * and loginCounter(int) to change them; _userLoginName is stored in userNickName.
   */
  public FVSession(String _userId, String _accessToken, long _expiredAt, String _userLoginName,
      String _userEmail, boolean _isAnonymous, FVSessionState _state, String _channel,
      String _binding, String _userMobile, long _lastLoginAt) {
    super();
    userId = _userId;
    accessToken = _accessToken;
    expiresAt = _expiredAt;
    userNickName = _userLoginName;
    userEmail = _userEmail;
    isGuest = false;
    isAnonymous = _isAnonymous;
    state = _state;
    channel = _channel;
    binding = _binding;
    userMobile=_userMobile;
    lastLoginAt=_lastLoginAt;
  }

	public final String getAccessToken() { synchronized (lock) { return accessToken; } }

	public void setAccessToken(String _accessToken) { synchronized (lock) { accessToken = _accessToken; } }

	public final long getExpiredAt() { synchronized (lock) { return expiresAt; } }

	public void setExpiredAt(long _expiredAt ) { synchronized (lock) { expiresAt = _expiredAt; } }

	public final long getLastLoginAt(){ synchronized (lock){ return lastLoginAt; } }

	public void setLastLoginAt(long _lastLoginAt){
		synchronized (lock){
			lastLoginAt = _lastLoginAt;
		}
	}
	/**
	 * Returns the nickname field, the same value toJsonObject writes as "nick_name".
	 */
	public final String getUserLoginName() { synchronized (lock) { return userNickName; } }

	public void setUserLoginName(String _userLoginName) { synchronized (lock) { userNickName = _userLoginName; } }

	public final String getUserEmail() { synchronized (lock) { return userEmail; } }

	public void setUserEmail(String _userEmail) { synchronized (lock) { userEmail = _userEmail; } }

	public final String getUserMobile() { synchronized (lock) { return userMobile; } }

	public void setUserMobile(String _userMobile) { synchronized (lock) { userMobile = _userMobile; } }

	public final String getUserId() { synchronized (lock) { return userId; } }

	public void setUserId( String _userId ) { synchronized (lock) { userId = _userId; } }

	public String getChannel() { synchronized (lock) { return channel; } }

    public void setChannel( String _channel ) { synchronized (lock) { channel = _channel; } }

	public String getBinding() { synchronized (lock) { return binding; } }

    public void setBinding( String _binding ) { synchronized (lock) { binding = _binding; } }

	public void setState(FVSessionState _state) { synchronized (lock) { state = _state; } }

  /**
   * Both checks are needed: an open state with expiresAt less than 600 seconds away still yields
   * false.
   */
  public boolean isOpened() { synchronized (lock) { return state.isOpened() && !willExpire(); } }

  public boolean isClosed() { synchronized (lock) { return state.isClosed(); } }

  public boolean isGuest() { synchronized (lock) { return isGuest; }  }

  public void isGuest(boolean _isGuest) { synchronized (lock) { isGuest = _isGuest; } }

  public boolean isAnonymous() { synchronized (lock) { return isAnonymous; } }

  public void isAnonymous(boolean _isAnonymous) { synchronized (lock) { isAnonymous = _isAnonymous; } }

    /**
     * Example: with now = 1000, expiresAt = 1599 gives 599 < 600, so true; expiresAt = 1600 gives
     * false; any past expiry is negative and so also true.
     */
    public boolean willExpire() {
		synchronized (lock) {
			long unixTime = System.currentTimeMillis() / 1000L;
			return (expiresAt - unixTime) < 10 * 60;
		}
    }

	public int loginCounter() { synchronized (lock) { return loginCounter; } }

	public void loginCounter(int _c) { synchronized (lock) { this.loginCounter = _c; } }

	/**
	 * A JSONException is only printed, and the object built up to that key is still returned.
	 */
	public JSONObject toJsonObject() {
		synchronized (lock){
			JSONObject result = new JSONObject();
			try
			{
				result.put( "user_id", userId );
				result.put( "nick_name", userNickName );
				result.put( "user_email", userEmail );
				result.put( "user_mobile", userMobile );
				result.put( "login_counter", loginCounter );
				result.put( "access_token", accessToken );
				result.put( "sdk", channel );
				result.put( "is_anonymous", isAnonymous );
				result.put( "expires_at", expiresAt );
				result.put( "last_login_at", lastLoginAt);
				// Written as the state's name so that createSessionFromJsonObject can turn it back
				// through valueOf.
				result.put( "state", state.toString() );
				result.put( "bindings", binding );
			}
			catch( JSONException e )
			{
				e.printStackTrace();
			}
			return result;
		}
	}

  /**
   * Missing keys become "" for strings and 0 for numbers, so a missing "bindings" gives "" rather
   * than the default "{}". A missing "is_anonymous" reads as false, unlike the no-argument
   * constructor's true, and a missing "state" reads as OPENED.
   */
  public static FVSession createSessionFromJsonObject(JSONObject json) {
	String _userId = json.optString("user_id");
	String _nickName = json.optString("nick_name");
	String _userEmail = json.optString("user_email");
	String _userMobile = json.optString("user_mobile");
	String _accessToken = json.optString("access_token");
	long _expiresAt = json.optLong("expires_at");
	int _loginCounter = json.optInt("login_counter");
	String _channel = json.optString("sdk");
	String _binding = json.optString("bindings");
	boolean _isAnonymous = json.optBoolean("is_anonymous", false);
	long _lastLoginAt=json.optLong("last_login_at",0);

	String _state =	json.optString("state", FVSessionState.OPENED.toString());
	FVSessionState s = FVSessionState.valueOf( _state );

	FVSession result = new FVSession(_userId, _accessToken, _expiresAt, _nickName, _userEmail,
			_isAnonymous, s, _channel, _binding, _userMobile, _lastLoginAt);
	result.loginCounter(_loginCounter);
	return result;
  }

	/**
	 * Returns null when sessionStr cannot be parsed, so callers must check the result before use.
	 */
	public static FVSession createSessionFromString(String sessionStr) {
		FVSession result = null;
		try {
			JSONObject resultJson = new JSONObject(sessionStr);
			result = createSessionFromJsonObject(resultJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lists every field except isGuest.
	 */
	public String toString() { return "FVSession [userId=" + userId + ", accessToken=" + accessToken + ", expiresAt=" + expiresAt + ", lastLoginAt=" + lastLoginAt + ", userLoginName=" + userNickName + ", userEmail=" + userEmail + ", userMobile=" + userMobile + ", state=" + state + ", isAnonymous=" + isAnonymous + ", sdk=" + channel +", binding=" + binding + ", loginCounter=" + loginCounter + "]"; }
}
