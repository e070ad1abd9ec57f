/*
 * Builds the main screen as a ViewPager of three pages, after StrictMode is relaxed; the adapter
 * creates Fragment1, Fragment2 and Fragment3 by position.
 */
package br.telsarel.radicallweb;

import android.os.Bundle;
import android.os.StrictMode;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

public class MainActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As páginas leem os endereços do servidor na thread principal
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		setContentView(R.layout.main);
		((ViewPager) findViewById(R.id.pager)).setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			public Fragment getItem(int position) {
				switch (position) {
				case 0:
					return new Fragment1();
				case 1:
					return new Fragment2();
				// Only position 2 reaches this case, since getCount limits positions to 0 through
				// 2.
				default:
					return new Fragment3();
				}
			}

			public int getCount() {
				return 3;
			}
		});
	}
}
