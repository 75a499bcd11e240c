/*
 * Progress read-out of a job: state code, total count and current index.
 */
package com.daltadex.contacts.ui;

public interface IInitialDataService {
	int getState();

	int getCount();

	int getIndex();
}
