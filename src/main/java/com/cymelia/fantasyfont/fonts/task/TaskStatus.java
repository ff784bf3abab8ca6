/*
 * Holds a task id, status and progress as strings and serialises them into a JSON object string
 * keyed id, status and progress.
 */
package com.cymelia.fantasyfont.fonts.task;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskStatus {
	
	private String id;
	private String status;
	private String progress;
	
	public TaskStatus(String id, String status, String progress) {
		this.id = id;
		this.status = status;
		this.progress = progress;
	}
	
	public String toJson(){
		JSONObject jsonObj = new JSONObject();
		try {
			jsonObj.put("id", id);
			jsonObj.put("status", status);
			jsonObj.put("progress", progress);
		} catch (JSONException e) {
			e.printStackTrace();
			// Callers get null rather than a partial object if put throws.
			return null;
		}
		return jsonObj.toString();
	}

}
