/*
 * Hosts the news screen. It inflates the fragment container layout and gives the progress bar's
 * image its own indeterminate drawable. Once creation finishes, it starts a News fragment as the
 * first screen.
 */
package hu.privavio.android.ubmgla.news;

import android.os.Bundle;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import hu.privavio.android.ubmgla.R;
import hu.privavio.android.ubmgla.RootFragmentActivity;

public class ActNews extends RootFragmentActivity {
	private RelativeLayout muProgressBar;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		setContentView(R.layout.ml_fragments);
		
		super.onCreate(savedInstanceState);
		
		muProgressBar = (RelativeLayout) findViewById(R.id.progressBar);
		ProgressBar mProgress = (ProgressBar) muProgressBar.findViewById(R.id.progressImage);
		mProgress.setIndeterminateDrawable(getResources().getDrawable(R.drawable.gl_progressbar));
	}
	
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// News is added only while the inherited fragment stack is still empty, so no second copy
		// is pushed on top of fragments already present.
		if (mFragmentStack.size() == 0) {
			startFragment(new News(), 1);
	    }
	}
}
