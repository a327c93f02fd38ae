// Stand-in for the Titanium SDK (the host program): only what this project uses.
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.appcelerator.titanium.TiApplication;

/**
 * Native side of a script object: its properties, its activity and its event listeners.
 */
public class KrollProxy {
	protected KrollDict properties = new KrollDict();
	private KrollProxyListener modelListener;
	private Activity activity;
	private KrollObject krollObject;
	private final Map<String, List<KrollFunction>> eventListeners = new ConcurrentHashMap<String, List<KrollFunction>>();

	public void handleCreationArgs(KrollModule createdInModule, Object[] args) {
		if (args != null && args.length > 0 && args[0] instanceof HashMap) {
			handleCreationDict(new KrollDict((HashMap) args[0]));
		}
	}

	public void handleCreationDict(KrollDict dict) {
		if (dict == null) {
			return;
		}
		properties.putAll(dict);
		if (modelListener != null) {
			modelListener.processProperties(dict);
		}
	}

	public void setModelListener(KrollProxyListener modelListener) {
		this.modelListener = modelListener;
	}

	public KrollDict getProperties() {
		return properties;
	}

	public boolean hasProperty(String name) {
		return properties.containsKey(name);
	}

	public Object getProperty(String name) {
		return properties.get(name);
	}

	public void setProperty(String name, Object value) {
		Object oldValue = properties.put(name, value);
		if (modelListener != null) {
			modelListener.propertyChanged(name, oldValue, value, this);
		}
	}

	protected void initActivity(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity != null ? activity : TiApplication.getAppCurrentActivity();
	}

	public synchronized KrollObject getKrollObject() {
		if (krollObject == null) {
			krollObject = new KrollObject();
		}
		return krollObject;
	}

	public String getApiName() {
		return "Ti.Proxy";
	}

	public void addEventListener(String eventName, KrollFunction listener) {
		List<KrollFunction> listeners = eventListeners.get(eventName);
		if (listeners == null) {
			listeners = new CopyOnWriteArrayList<KrollFunction>();
			eventListeners.put(eventName, listeners);
		}
		listeners.add(listener);
	}

	public void removeEventListener(String eventName, KrollFunction listener) {
		List<KrollFunction> listeners = eventListeners.get(eventName);
		if (listeners != null) {
			listeners.remove(listener);
		}
	}

	/**
	 * Calls every listener of the event with the data; a non-map value arrives under "value".
	 */
	public boolean fireEvent(String eventName, Object data) {
		List<KrollFunction> listeners = eventListeners.get(eventName);
		if (listeners == null || listeners.isEmpty()) {
			return false;
		}
		HashMap event = new KrollDict();
		if (data instanceof HashMap) {
			event.putAll((HashMap) data);
		} else if (data != null) {
			event.put("value", data);
		}
		event.put("type", eventName);
		for (KrollFunction listener : listeners) {
			listener.callAsync(getKrollObject(), event);
		}
		return true;
	}
}
