/*
 * Helpers that drive the app as a user would, looking only at the window on top (a showing dialog
 * wins over the activity) and only at visible views. Tree searches go depth-first and skip the
 * whole subtree of any view that is not VISIBLE. Each action ends with Host.settle, so work posted
 * by the click has run before the test looks again. List helpers build rows through the adapter,
 * so rows scrolled out of view count too.
 */
package hu.privavio.android.ubmgla;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * What a user sees and touches on the screen on top: only visible views count (the app keeps
 * hidden fragments and menus in the same activity), and a list shows all its rows, as scrolling
 * would.
 */
final class Lists {

	private Lists() {
	}

	/** The showing dialog, else the top activity. */
	static View screen() {
		Dialog d = Host.dialog();
		return (d != null ? d.getWindow() : Host.top().getWindow()).getDecorView();
	}

	/** The visible view with this id. */
	static View find(int id) {
		return Host.shown(id);
	}

	/** Clicks the visible view with this id. */
	static void press(int id) {
		find(id).performClick();
		Host.settle();
	}

	/** Opens the menu from the screen's header and clicks one of its buttons. */
	static void menu(int button) {
		// The first header in this order that is visible is pressed to open the menu. If none is
		// visible, the button is pressed on the screen as it stands.
		for (int header : new int[] { R.id.search_header, R.id.header_detailed, R.id.simple_header }) {
			if (find(header) != null) {
				press(header);
				break;
			}
		}
		press(button);
	}

	/** Types into the visible search field (the list searches a second after the last key). */
	static void search(String text) {
		((TextView) find(R.id.search)).setText(text);
		// The settle lets the delayed search run before the caller reads the list.
		Host.settle();
	}

	/** The texts of the screen, one per line. */
	static String shown() {
		return Host.texts(screen());
	}

	/** The visible list. */
	static ListView list() {
		return first(screen(), ListView.class);
	}

	/** The first visible view of this type. */
	static <T extends View> T first(Class<T> type) {
		return first(screen(), type);
	}

	private static <T extends View> T first(View v, Class<T> type) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(v)) {
			return type.cast(v);
		}
		// Children are tried in index order and the first hit wins, so the result is the earliest
		// match in a depth-first walk.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = first(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Each row of the visible list as its texts joined by " | ". */
	static List<String> rows() {
		List<String> rows = new ArrayList<String>();
		ListView l = list();
		// With no visible list or no adapter the loop never runs and the result is empty.
		for (int p = 0; l != null && l.getAdapter() != null && p < l.getAdapter().getCount(); p++) {
			// getView with a null convertView inflates a fresh row for each position. For example,
			// texts "20 Filmtabletten\nAVP\n" trim to "20 Filmtabletten\nAVP" and become "20
			// Filmtabletten | AVP".
			rows.add(Host.texts(l.getAdapter().getView(p, null, l)).trim().replace("\n", " | "));
		}
		return rows;
	}

	/** The rows of the visible list whose view with this id (e.g. a marker) is visible. */
	static List<String> marked(int id) {
		List<String> rows = new ArrayList<String>();
		ListView l = list();
		// Unlike rows, this needs a visible list with an adapter. Each marked row must also hold a
		// TextView with id row1.
		for (int p = 0; p < l.getAdapter().getCount(); p++) {
			View row = l.getAdapter().getView(p, null, l);
			if (row.findViewById(id) != null && row.findViewById(id).getVisibility() == View.VISIBLE) {
				rows.add(((TextView) row.findViewById(R.id.row1)).getText().toString());
			}
		}
		return rows;
	}

	/** Taps the row of the visible list that shows this text. */
	static void open(String text) {
		ListView l = list();
		View row = row(l, text);
		View item = row.findViewById(R.id.list_item);
		// a row that takes its own clicks (drug rows) gets them, others go to the list
		if (item != null && item.hasOnClickListeners()) {
			item.performClick();
		} else {
			// The row came from row(), which laid the list out, so the row is attached and the
			// list can map it back to its position.
			int p = l.getPositionForView(row);
			l.performItemClick(row, p, l.getAdapter().getItemId(p));
		}
		Host.settle();
	}

	/** Long-presses the row of the visible list that shows this text: its context menu opens. */
	static void hold(String text) {
		ListView l = list();
		l.showContextMenuForChild(row(l, text));
		Host.settle();
	}

	/** The row of the visible list that shows this text, scrolled into view. */
	static View row(String text) {
		return row(list(), text);
	}

	private static View row(ListView l, String text) {
		ListAdapter a = l.getAdapter();
		for (int p = 0; p < a.getCount(); p++) {
			// Both sides are padded with newlines so that only a whole line equal to text matches.
			// "10 Tabletten" finds a row whose texts are "10 Tabletten\nAVP\n" but not one that
			// shows "110 Tabletten".
			if (("\n" + Host.texts(a.getView(p, null, l))).contains("\n" + text + "\n")) {
				l.setSelection(p);
				// Measuring and laying the list out at its current size attaches the children
				// after setSelection. Child index p minus the first visible position then points
				// at the wanted row.
				l.measure(View.MeasureSpec.makeMeasureSpec(l.getWidth(), View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(l.getHeight(), View.MeasureSpec.EXACTLY));
				l.layout(l.getLeft(), l.getTop(), l.getRight(), l.getBottom());
				return l.getChildAt(p - l.getFirstVisiblePosition());
			}
		}
		throw new AssertionError("no row shows " + text + " in " + rows());
	}

	/** Taps the visible text (or the view around it that takes the tap). */
	static void tap(String text) {
		View v = text(screen(), text);
		if (v == null) {
			throw new AssertionError("not shown: " + text + " in\n" + shown());
		}
		// A label is often not clickable itself, so the tap goes to the nearest ancestor that is,
		// as a real touch would.
		while (!v.isClickable()) {
			v = (View) v.getParent();
		}
		v.performClick();
		Host.settle();
	}

	/** The visible text view that shows this text. */
	static TextView text(String text) {
		return (TextView) text(screen(), text);
	}

	private static View text(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The view's trimmed text must equal text exactly; a view that only contains it does not
		// count.
		if (v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text)) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = text(((ViewGroup) v).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
