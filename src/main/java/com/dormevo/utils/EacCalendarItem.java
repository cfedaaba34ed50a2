/*
 * Contract for adapter items: getDate places each item on a calendar day.
 */
package com.dormevo.utils;

import java.util.Date;

public interface EacCalendarItem {
	public Date getDate();
}
