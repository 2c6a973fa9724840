/*
 * Builds the JSON reply for the engine: session, persistent flag, an optional web view id, and a
 * retValue object that handlers fill in place and toJSONString serializes.
 */
package com.common.general;

import com.alibaba.fastjson.JSONObject;

public final class EngineResponse {
	private JSONObject m_origin;
	private int m_session;
	private String m_globalFunctionName;
	private int m_webViewId = -1;
	private boolean m_persistent;

	public EngineResponse(int session, String globalFunctionName, boolean persistent) {
		m_session = session;
		m_globalFunctionName = globalFunctionName;
		m_persistent = persistent;
		m_origin = new JSONObject();
		m_origin.put("session", m_session);
		m_origin.put("persistent", m_persistent);
		m_origin.put("retValue", new JSONObject());
	}

	/**
	 * Copies the request's routing fields; webViewId is written into the JSON only by this
	 * constructor, so the three-argument form leaves it out.
	 */
	public EngineResponse(EngineRequest request) {
		this(request.getSession(), request.getGlobalFunctionName(), request.getPersistent());
		m_webViewId = request.getWebViewId();
		m_origin.put("webViewId", m_webViewId);
	}

	public int getSession() {
		return m_session;
	}

	public String getGlobalFunctionName() {
		return m_globalFunctionName;
	}

	/**
	 * Returns the object held inside the JSON, so puts on it change what toJSONString emits; the
	 * resetRetValue methods swap in a new value.
	 */
	public JSONObject getRetValue() {
		return m_origin.getJSONObject("retValue");
	}

	public String toJSONString() {
		return m_origin.toJSONString();
	}

	public boolean getPersistent() {
		return m_persistent;
	}

	/**
	 * Keeps the field and its JSON copy in step.
	 */
	public void setPersistent(boolean persistent) {
		m_persistent = persistent;
		m_origin.put("persistent", m_persistent);
	}

	public int getWebViewId() {
		return m_webViewId;
	}

	public void resetRetValue() {
		m_origin.put("retValue", new JSONObject());
	}

	public void resetRetValue(Object obj) {
		m_origin.put("retValue", obj);
	}
};
