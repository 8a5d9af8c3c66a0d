/*
 * Keeps a process-wide registry of event listeners, grouped by node name and then by event
 * interface GUID. advise registers a proxy once, compared by identity, and unAdvise removes it.
 * hasListener asks whether any registered proxy handles a dispid, and invoke delivers an event to
 * every proxy for a node and GUID. All methods are static synchronized, so the shared map is
 * guarded by the class lock, and proxies run while that lock is held.
 */
package com.norvavio.runtime.utils;

import com4j.EventProxy;
import com4j.GUID;
import com4j.Variant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EventContainer {
	/**
	 * Inner lists are created lazily by hasListener and advise; unAdvise and invoke never create
	 * entries.
	 */
	private static Map<String,Map<GUID,List<EventProxy>>> eventMapper=new HashMap<>();
	
	public static synchronized void unAdvise(String node, GUID eventIid,EventProxy obj){
		if (!eventMapper.containsKey(node) ||eventMapper.get(node)==null){
			return;
		}
		if(!eventMapper.get(node).containsKey(eventIid) || eventMapper.get(node).get(eventIid)==null){
			return;
		}
		List<EventProxy> eventList=eventMapper.get(node).get(eventIid);
		Iterator<EventProxy> it=eventList.iterator();
		while(it.hasNext()){
			EventProxy x=it.next();
			if(x==obj){
				it.remove();
			}
		}
	}
	/**
	 * As a side effect this creates empty entries, so a later invoke for the same node and GUID
	 * reaches the proxy loop instead of throwing "could not find eventproxy".
	 */
	public static synchronized boolean hasListener(String node, GUID eventIid,int dispid){
		if (!eventMapper.containsKey(node) ||eventMapper.get(node)==null){
			eventMapper.put(node, new HashMap<>());
		}
		if(!eventMapper.get(node).containsKey(eventIid) || eventMapper.get(node).get(eventIid)==null){
			eventMapper.get(node).put(eventIid, new LinkedList<>());
		}
		List<EventProxy> eventList=eventMapper.get(node).get(eventIid);
		Iterator<EventProxy> it=eventList.iterator();
		while(it.hasNext()){
			EventProxy x=	it.next();
			if(x.hasMethod(dispid)){
				return true;
			}
		}
		return false;
	}
	public static synchronized void advise(String node, GUID eventIid,EventProxy obj){
		if (!eventMapper.containsKey(node) ||eventMapper.get(node)==null){
			eventMapper.put(node, new HashMap<>());
		}
		if(!eventMapper.get(node).containsKey(eventIid) || eventMapper.get(node).get(eventIid)==null){
			eventMapper.get(node).put(eventIid, new LinkedList<>());
		}
		List<EventProxy> eventList=eventMapper.get(node).get(eventIid);
		Iterator<EventProxy> it=eventList.iterator();
		while(it.hasNext()){
			EventProxy x=	it.next();
			if(x==obj){
				return;
			}
		}
		eventList.add(obj);
	}
	/**
	 * Throws IllegalStateException when no proxy reports handling the dispid, which includes an
	 * empty list.
	 */
	public static synchronized void invoke(String node,GUID eventIid,int dispid,Variant args){
		if(!eventMapper.containsKey(node)||eventMapper.get(node)==null){
			throw new RuntimeException("could not find eventproxy!");
		}
		if(!eventMapper.get(node).containsKey(eventIid) || eventMapper.get(node).get(eventIid)==null){
			throw new RuntimeException("could not find eventproxy!");
		}
		List<EventProxy> eventList=eventMapper.get(node).get(eventIid);
		Iterator<EventProxy> it=eventList.iterator();
		boolean invoked = false;
		while(it.hasNext()){
			EventProxy x=	it.next();
			// Uses |= instead of || so every proxy is invoked even after one has already handled
			// the event.
			invoked |= x.invoke(dispid, args);
		}
		if (!invoked) {
			throw new IllegalStateException("could not found any EventProxy for GUID ="+eventIid.toString()+", dispid = "+dispid);
		}
	}

}
