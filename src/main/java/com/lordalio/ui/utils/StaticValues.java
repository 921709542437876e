/*
 * A lazily created single instance holding two concurrent maps: async contexts, and pending
 * JSONItems keyed by strings that begin with a session id. The static helpers work on the message
 * queue. Collecting a session's items marks them as sent, removal drops only marked items, and
 * purging drops items older than 20 minutes. The three helpers are static synchronized, so they
 * exclude each other, but direct use of the maps through the getters does not take that lock.
 */
package com.lordalio.ui.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.servlet.AsyncContext;

import org.json.simple.JSONArray;

public class StaticValues {
	
	private ConcurrentMap<String, AsyncContext> contextQ = new ConcurrentHashMap<String, AsyncContext>(); // ID=sessionId:idwidget
	private ConcurrentMap<String, JSONItem> messageQ = new ConcurrentHashMap<String, JSONItem>();
	private static StaticValues instance = null;

	
	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public static synchronized StaticValues getDefault(){
		if (instance == null)
			instance = new StaticValues();
		return instance;
	}

	public static ConcurrentMap<String, AsyncContext> getContextQueue(){
		return getDefault().getContextQ();
	}
	public static ConcurrentMap<String, JSONItem> getMessagesQueue(){
		return getDefault().getMessageQ();
	}

	/**
	 * Prefix match on the key: e.g. sId "abc" matches "abc:4" and "abc:7". Each match is marked
	 * and then rendered with toJson; the array order follows map iteration, which has no set
	 * order.
	 */
	public static synchronized JSONArray getMessagesBySessionId(String sId){
		List<JSONItem> items = new ArrayList<JSONItem>();
		for (String str : StaticValues.getMessagesQueue().keySet()) {
			if (str.startsWith(sId)) {
				JSONItem item = StaticValues.getMessagesQueue().get(str);
				item.setMarked2Send(true);
				items.add(item);
			}
		}
		JSONArray ret = new JSONArray();
		for (JSONItem jsi: items)
			ret.add(jsi.toJson());
		return ret;
	}
	
	/**
	 * Meant to follow getMessagesBySessionId: items added after that call are not marked and stay
	 * queued. Removing while iterating a ConcurrentHashMap key set throws no
	 * ConcurrentModificationException.
	 */
	public static synchronized void removeMessagesBySessionId(String sId){
		for (String str : StaticValues.getMessagesQueue().keySet()) {
			if (str.startsWith(sId)) {
				JSONItem item = StaticValues.getMessagesQueue().get(str);
				if (item.isMarked2Send())
					getMessagesQueue().remove(item.getIdSubscriber());
			}
		}
	}
	
	
	/**
	 * Only the message queue is purged here; the context queue is not touched. 1200000 ms is 20
	 * minutes.
	 */
	public static synchronized void purgeContextQueue(){
		long now = System.currentTimeMillis();
		for (JSONItem item: StaticValues.getMessagesQueue().values())
			if (now - item.getCreated() > 1200000 )  //20 minutos
				getMessagesQueue().remove(item.getIdSubscriber());
	}

	public ConcurrentMap<String, AsyncContext> getContextQ() {
		return contextQ;
	}

	public void setContextQ(ConcurrentMap<String, AsyncContext> contextQ) {
		// Replaces the map; callers that fetched the old one keep using it.
		this.contextQ = contextQ;
	}

	public ConcurrentMap<String, JSONItem> getMessageQ() {
		return messageQ;
	}

	public void setMessageQ(ConcurrentMap<String, JSONItem> messageQ) {
		// Replaces the map; code that already holds the old one keeps seeing its entries.
		this.messageQ = messageQ;
	}
	
}
