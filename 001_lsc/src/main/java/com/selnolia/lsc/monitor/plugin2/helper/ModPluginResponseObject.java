package com.selnolia.lsc.monitor.plugin2.helper;

import com.google.common.collect.Lists;

import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This Object is used in plugin.
 */
public class ModPluginResponseObject {
	/** List to hold  result objects. */
	private List<ModValueObject> resultObject = Lists.newArrayList();

	/**
	 * get the MOD value list.
	 *
	 * @return resultObject MOD value
	 */
	public List<ModValueObject> getValues() {
		// The live list is returned, so changes by the caller show up in toJSONString().
		return this.resultObject;
	}

	/**
	 * Add MOD result object.
	 *
	 * @param  resultObject MOD result object
	 */
	public void addValue(ModValueObject resultObject) {
		this.resultObject.add(resultObject);
	}

	/**
	 * Add MOD result objects.
	 *
	 * @param  resultObject MOD result object
	 */
	public void addValue(List<ModValueObject> resultObject) {
		this.resultObject.addAll(resultObject);
	}

	/**
	 * Get JSON string.
	 */
	@SuppressWarnings("unchecked")
	public String toJSONString() {
		// Array to hold results.
		JSONArray array = new JSONArray();

		// An empty list still yields {"resultObject":[]}.
		if (this.resultObject.size() > 0) {
			for (ModValueObject mobj : this.resultObject) {
				array.add(mobj.toJSONObject());
			}
		}

		JSONObject result = new JSONObject();
		result.put("resultObject", array);

		return result.toJSONString();

	}
}
