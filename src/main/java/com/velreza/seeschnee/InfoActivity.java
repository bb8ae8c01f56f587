/*
 * Info tab screen: sets its layout before the base setup, then titles its head "Info".
 */
package com.velreza.seeschnee;

import android.os.Bundle;

public class InfoActivity extends Base {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.info);
		super.onCreate(savedInstanceState);
		setHeadTitle("Info");
	}
}
