/*
 * Hosts the specials screen as a fragment container, styles its progress indicator and opens
 * SpecialsText as the first fragment.
 */
package de.dordezo.specials;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;

public class ActSpecials extends RootFragmentActivity {

	private	RelativeLayout muProgressBar;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.ml_fragments);
		super.onCreate(savedInstanceState);

		muProgressBar = (RelativeLayout) findViewById(R.id.progressBar);
		((ProgressBar)muProgressBar.findViewById(R.id.progressImage)).setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only an empty fragment stack gets the initial SpecialsText, so existing entries are not
		// covered by a duplicate.
		if (mFragmentStack.size() == 0) {
			startFragment(new SpecialsText(), 1);
		}
	}
}
