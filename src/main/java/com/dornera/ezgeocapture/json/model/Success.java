/*
 * Holds the status block Gson reads from the response's success object: an error code, an error
 * message and a status, all kept as strings with plain getters and setters.
 */
package com.dornera.ezgeocapture.json.model;

import com.google.gson.annotations.SerializedName;

public class Success {

	@SerializedName("error_code")
	private String m_errorCode;
	@SerializedName("error_msg")
	private String m_errorMsg;
	@SerializedName("status")
	private String m_status;

	public String getErrorCode() {
		return m_errorCode;
	}

	public void setErrorCode(String error_code) {
		this.m_errorCode = error_code;
	}

	public String getErrorMsg() {
		return m_errorMsg;
	}

	public void setErrorMsg(String error_msg) {
		this.m_errorMsg = error_msg;
	}

	public String getStatus() {
		return m_status;
	}

	public void setStatus(String status) {
		this.m_status = status;
	}

}
