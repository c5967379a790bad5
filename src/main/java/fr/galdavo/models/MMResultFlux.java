package fr.galdavo.models;

import org.json.JSONObject;

/**
 * Result of one web service call: the HTTP status, whether the body parsed as a JSON object, and
 * that object. A fresh instance has status 0, success false and no dictionary.
 */
public class MMResultFlux {

	private int status;
	private boolean success;
	private JSONObject resultDict;

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public JSONObject getResultDict() {
		return resultDict;
	}

	public void setResultDict(JSONObject resultDict) {
		this.resultDict = resultDict;
	}
}
