/*
 * Callback for a city selection, reporting either the chosen values or a cancellation.
 */
package com.dalmenia.logistics.util;

public interface CityChooseListener {
	void onInputComplete(int companyId, String provinceName, String cityName, String townName);
	
	void onInputCancel();
}
