/*
 * Fetches an OAuth access token off the UI thread: the background step points the requesting
 * manager at the first reachable server and asks it for a token, and the UI-thread step stores a
 * non-null token on the holder manager.
 */
package com.syrevan.epub;

import android.os.AsyncTask;
import android.util.Log;

class AccessTokenTask extends AsyncTask {
	private SkyKeyManager tokenHolder;
	final SkyKeyManager manager;

	public AccessTokenTask(SkyKeyManager requester, SkyKeyManager tokenHolder) {
		this.tokenHolder = null;
		this.manager = requester;
		this.tokenHolder = tokenHolder;
	}

	/**
	 * params[0] and params[1] go to the OAuth call; if no server answers, manager.server keeps its
	 * earlier value and the token request still runs.
	 */
	protected String requestToken(String... params) {
		// use the first server that answers
		for (int i = 0; i < this.manager.servers.size(); i++) {
			if (this.manager
					.isURLAvailable(
							(String) this.manager.servers.get(i),
							10000)) {
				this.manager.server = ((String) this.manager.servers.get(i));
				break;
			}
		}
		try {
			return this.manager.getAccessTokenFromServerOAuth(params[0],
					params[1]);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	protected void onTokenReceived(String accessToken) {
		if (accessToken != null) {
			this.tokenHolder.accessToken = accessToken;
			Log.w("SKYEPUB", "accessToken received");
		}
	}

	protected void onPostExecute(Object result) {
		onTokenReceived((String) result);
	}

	protected Object doInBackground(Object[] params) {
		return requestToken((String[]) params);
	}
}
