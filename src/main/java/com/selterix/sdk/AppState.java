/*
 * Three app states with no fields or methods; only their names tell them apart.
 */
package com.selterix.sdk;

enum AppState {
	INITCHECK, SELTERIX_AUTH, SELTERIX_NOTAUTH
}
