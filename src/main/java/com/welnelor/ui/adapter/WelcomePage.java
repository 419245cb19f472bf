/*
 * Lists the welcome screens in display order, each pairing a title string with its layout; the
 * pager uses the constant order and count directly.
 */
package com.welnelor.ui.adapter;

import com.welnelor.R;

public enum WelcomePage {

	PAGE1(R.string.welcome_page_1, R.layout.activity_welcome_page1),
	PAGE2(R.string.welcome_page_2, R.layout.activity_welcome_page2),
	PAGE3(R.string.welcome_page_3, R.layout.activity_welcome_page3);
	
	private int titleRes;
	private int layoutRes;
	
	private WelcomePage(int titleRes, int layoutRes) {
		this.titleRes = titleRes;
		this.layoutRes = layoutRes;
	}

	public int getLayoutRes() {
		return layoutRes;
	}
	
	public int getTitleRes() {
		return titleRes;
	}
}
