package com.obsadex.android.fragments.bw;

import android.app.ListFragment;

import com.obsadex.android.bw.ArticleListAdapter;
import com.obsadex.android.bw.R;

/**
 * The list pane of FragmentsActivity; a tapped row shows its article in the details pane.
 */
public class ArticleListFragment extends ListFragment implements ArticleListAdapter.ArticleClickListener {

	public void articleClicked(int itemId) {
		showDetails(itemId);
	}

	/**
	 * Shows the article at this position of ContentUtils.getArticles() in the details pane.
	 */
	public void showDetails(int index) {
		ArticleDetailsFragment details = (ArticleDetailsFragment) getFragmentManager().findFragmentById(R.id.frag_details);
		if (details != null) {
			details.switchArticle(index);
		}
	}
}
