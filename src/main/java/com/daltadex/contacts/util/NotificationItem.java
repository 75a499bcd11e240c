/*
 * Package-private holder of a number, notification text, target date and received-date string.
 */
package com.daltadex.contacts.util;

import java.util.Date;

class NotificationItem{
		public String userNumber;
		public String notifyContent;
		public Date targetDate;
		public String receivedDate;
}
