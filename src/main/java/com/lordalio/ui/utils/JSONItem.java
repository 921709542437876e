/*
 * Holds one subscriber's pending widget payload: its key, the widget id, a JSONArray set later, a
 * send flag and its creation time. StaticValues keeps these in its message queue. It gathers them
 * per session through toJson, which gives {"id": widgetId, "array": array}, and purges them by age
 * through created.
 */
package com.lordalio.ui.utils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JSONItem implements Serializable{
	protected static final SimpleDateFormat sdfDate = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	private static final long serialVersionUID = 3983894483650007846L;
	/**
	 * Set by StaticValues.getMessagesBySessionId once the item is handed out;
	 * removeMessagesBySessionId removes only items with it set.
	 */
	private boolean marked2Send; // marcar: true para enviar, false para no enviar
	/**
	 * Also the key StaticValues uses to remove the item from its queue.
	 */
	private String idSubscriber; // sessionId:idwidget
	private int widgetId;
	private JSONArray array; // widgets de ese subscriber
	private long created;
	
	
	public JSONItem(String idSubscriber, int widgetId){
		this.idSubscriber = idSubscriber;
		this.marked2Send = false;
		this.widgetId = widgetId;
		// Stays null until setArray, so toJson gives "array": null before then.
		this.array = null;
		// Creation time in epoch milliseconds; StaticValues.purgeContextQueue drops the item once
		// it is more than 20 minutes old.
		this.created = System.currentTimeMillis();
	}

    public JSONObject toJson(){
        JSONObject obj = new JSONObject(); 
		obj.put("id", widgetId);
		obj.put("array", array);
		return obj;
    }
	
	public boolean isMarked2Send() {
		return marked2Send;
	}
	public void setMarked2Send(boolean marked2Send) {
		this.marked2Send = marked2Send;
	}
	public String getIdSubscriber() {
		return idSubscriber;
	}

	protected int getWidgetId() {
		return widgetId;
	}
	

	public void setArray(JSONArray data) {
		this.array = data;
	}
	public long getCreated() {
		return created;
	}

	public String getCreatedStr() {
		return sdfDate.format(new Date(created));
	}
	

}
