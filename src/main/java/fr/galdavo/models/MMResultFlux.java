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

	/**
	 * True when the server took the request: the body parsed and the status was 200. A refused POST
	 * with a JSON body still counts as success, so success alone does not say it.
	 */
	public boolean isAccepted() {
		return success && status == 200;
	}

	public JSONObject getResultDict() {
		return resultDict;
	}

	public void setResultDict(JSONObject resultDict) {
		this.resultDict = resultDict;
	}
}
