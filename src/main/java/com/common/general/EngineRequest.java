/*
 * Parses a JSON request string once into its session, callback function name, persistent flag,
 * params and optional web view id, and pairs it with a matching EngineResponse through
 * createResponse.
 */
package com.common.general;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class EngineRequest {
	private JSONObject m_origin;
	private int m_session;
	private JSONObject m_params;
	private String m_globalFunctionName;
	/**
	 * Stays -1 when the request has no webViewId key.
	 */
	private int m_webViewId = -1;
	private boolean m_persistent;

	public EngineRequest(String contentString) {
		m_origin = JSON.parseObject(contentString);
		m_session = m_origin.getIntValue("session");
		m_globalFunctionName = m_origin.getString("globalFunctionName");
		m_persistent = m_origin.getBooleanValue("persistent");
		// Params are normalized: a missing or non-object value is replaced by an empty object,
		// which is also stored back into the origin JSON, so getParams never returns null.
		if (m_origin.containsKey("params")) {
			Object val = m_origin.get("params");
			if (val instanceof JSONObject) {
				m_params = (JSONObject) val;
			} else {
				m_params = new JSONObject();
				m_origin.put("params", m_params);
			}
		} else {
			m_params = new JSONObject();
			m_origin.put("params", m_params);
		}
		if (m_origin.containsKey("webViewId")) {
			m_webViewId = m_origin.getIntValue("webViewId");
		}
	}

	public int getSession() {
		return m_session;
	}

	public JSONObject getParams() {
		return m_params;
	}

	public String getGlobalFunctionName() {
		return m_globalFunctionName;
	}

	public EngineResponse createResponse() {
		return new EngineResponse(this);
	}

	public boolean getPersistent() {
		return m_persistent;
	}

	public int getWebViewId() {
		return m_webViewId;
	}
};
