/*
 * Pages through the WelcomePage constants, using each position as an index into values(),
 * inflating that page's layout into the pager and reporting its title.
 */
package com.welnelor.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class WelcomePagerAdapter extends PagerAdapter {

	private Context context;
	
	public WelcomePagerAdapter(Context context) {
		this.context = context;
	}
	
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		WelcomePage page = WelcomePage.values()[position];
		LayoutInflater inflater = LayoutInflater.from(context);
		ViewGroup layout = (ViewGroup) inflater.inflate(page.getLayoutRes(), container, false);
		// The inflated layout is added here and also returned as the page key, which is why
		// isViewFromObject can compare by identity and destroyItem can remove it directly.
		container.addView(layout);
		return layout;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public int getCount() {
		return WelcomePage.values().length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		WelcomePage customPagerEnum = WelcomePage.values()[position];
		return context.getString(customPagerEnum.getTitleRes());
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

}
