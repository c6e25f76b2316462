/*
 * Wraps a map so it can be put in a Bundle as one Serializable; serializing it needs the map and
 * all its values to be serializable too.
 */
package cn.ixrira.data;

import java.io.Serializable;
import java.util.Map;

/**
 * 可放入Bundle传递的Map包装类
 */
public class SerializableMap implements Serializable {
	private static final long serialVersionUID = 1L;

	private Map<String, Object> mMap = null;

	public Map<String, Object> getMap() {
		return mMap;
	}

	public void setMap(Map<String, Object> map) {
		mMap = map;
	}
}
