/*
 * Builds a scrolling form screen entirely in code. onCreate sets up a full-screen relative
 * container with a hidden footer pinned to the bottom and, above it, a vertical panel inside a
 * scroll view. The add* helpers then inflate or construct rows and append them either to that
 * panel or to a layout the caller passes. A font loaded from the assets, when present, is applied
 * to most of the text these helpers create. WIDTH and MARGIN are computed in onCreate and size
 * column buttons and line inputs, so those helpers must run after it. The footer is emptied on
 * pause and handed to Ads.setAds on resume.
 */
package com.fendanex.screenlib;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendanex.utils.Ads;

import java.io.IOException;
import java.util.Arrays;

public class ScrollActivity extends AppCompatActivity {

	/**
	 * Checked against the asset root only inside onCreate, so a new value must be assigned before
	 * onCreate runs to take effect.
	 */
	public static String font = "font.otf";
	/**
	 * Static and shared by every instance; each onCreate overwrites it with the current display
	 * width in pixels.
	 */
	public static int WIDTH;
	/**
	 * One fiftieth of WIDTH by integer division, e.g. 1080 gives 21, used as button margins and in
	 * column widths.
	 */
	public static int MARGIN;
	/**
	 * Static, so ids keep rising across every instance; with pre-increment the first button gets
	 * 202.
	 */
	static int lastButtonId = 201;

	private static final String TAG = "ScreenLibActivity";
	/**
	 * Stays null when the font asset is absent or listing the assets throws; every helper checks
	 * it before applying it.
	 */
	public Typeface typeface = null;
	/**
	 * Target of every helper that takes no layout argument; it is null until onCreate builds it.
	 */
	public LinearLayout m_panel = null;

	RelativeLayout footer = null;

	@SuppressLint("InflateParams")
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Window features must be requested before any content is set, and setContentView runs at
		// the end of this method; displayProgressBar and hideProgressBar rely on this feature.
		requestWindowFeature (Window.FEATURE_INDETERMINATE_PROGRESS);

		super.onCreate(savedInstanceState);

		// The up arrow is turned into onBackPressed by onOptionsItemSelected; the stock title is
		// hidden because the custom title view below takes its place.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);

		try {

			// Lists only the asset root, and contains compares with equals, so the name must match
			// exactly, including its extension.
			if (Arrays.asList(getResources().getAssets().list("")).contains(font)) {
				typeface =  Typeface.createFromAsset(getAssets(), font);
				Log.i (TAG, "[FONT] Typeface set");
			} else {
				// On a miss, every root asset name is logged so it can be compared with font.
				Log.i(TAG, "[FONT] Font not found: " + font);
				String[] AssetList = getResources().getAssets().list("");
				for (String asset : AssetList) {
					Log.i (TAG, "[FONT] Asset: " + asset);
				}
			}
		} catch (IOException e) {
			// A listing failure leaves typeface null, and the screen is still built with the
			// default font.
			e.printStackTrace();
		}

		WIDTH = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getWidth();
		MARGIN = WIDTH / 50;


		// Config custom title
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with no parent because it becomes the action bar's custom view; setTitle later
		// finds the title text inside it.
		View v = inflater.inflate(R.layout.actionbartitle, null);
		TextView title = (TextView) v.findViewById(R.id.action_custom_title);
		if (typeface != null) {
			title.setTypeface(typeface);
		}

		//Set the custom view
		getSupportActionBar().setCustomView(v);
		getSupportActionBar().setDisplayShowCustomEnabled(true);


		RelativeLayout baseContainer = new RelativeLayout (this);
		baseContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		baseContainer.setGravity (Gravity.FILL);

		footer = new RelativeLayout (this);
		// The id lets the content container below refer to the footer in its ABOVE rule.
		footer.setId(R.id.footer);
        footer.setBackgroundColor(getResources().getColor(R.color.holo01));
		RelativeLayout.LayoutParams pBanner = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pBanner.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		pBanner.addRule(RelativeLayout.CENTER_HORIZONTAL);
		baseContainer.addView(footer, pBanner);
		// Starts GONE, so it takes no room and the content above reaches the bottom of the screen.
		footer.setVisibility(View.GONE);


		LinearLayout container = new LinearLayout (this);
		container.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		container.setOrientation(LinearLayout.VERTICAL);
		RelativeLayout.LayoutParams pContainer = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		// Keeps the scrolling content above the footer, so whatever the footer shows never covers
		// the last rows.
		pContainer.addRule(RelativeLayout.ABOVE, footer.getId());
		baseContainer.addView(container, pContainer);

		//Create the scrollview
		ScrollView scrollView = new ScrollView(this);
		// With fillViewport off, the panel keeps its content height instead of being stretched
		// when it is shorter than the screen.
		scrollView.setFillViewport(false);
		container.addView(scrollView);

		//Create the m_panel that will hold our buttons
		m_panel = new LinearLayout(this);
		m_panel.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		// setPadding takes raw pixels, so this padding does not scale with screen density.
		m_panel.setPadding(10, 10, 10, 10);
		m_panel.setOrientation(LinearLayout.VERTICAL);
		scrollView.addView(m_panel);

        baseContainer.setBackgroundColor(getResources().getColor(R.color.holo01));

		setContentView(baseContainer);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (footer != null) {
			// Discards the footer's children; onResume repopulates it, so each resume starts from
			// an empty footer.
			footer.removeAllViews();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (footer != null) {
			// Runs on every resume, including the first one just after onCreate, once footer
			// exists.
			Ads.setAds(this, footer, ADMOB_BANNER_UNIT_ID);
		}
	}

	private static final  String ADMOB_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.screenlibmenu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem aItem) {
		// Returns true for every item, including ones it does not handle, so no selection falls
		// through to other handlers.
		if (aItem.getItemId() == android.R.id.home) {
			onBackPressed();
		}
		return true;
	}

	public void displayProgressBar() {
		setSupportProgressBarIndeterminateVisibility(true);
	}
	public void hideProgressBar() {
		setSupportProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Column 0 means the button keeps the full width from its layout file.
	 */
	public void addButton (String aText, View.OnClickListener aCallback) { addButton(aText, aCallback, 0); }
	public void addButton (String aText, View.OnClickListener aCallback, int aColumn) {
		addButton(m_panel, aText, aCallback, aColumn);
	}

	/**
	 * Returns silently on a null layout, e.g. when called before onCreate has built m_panel.
	 */
	public void addButton (LinearLayout aLayout, String aText, View.OnClickListener aCallback, int aColumn) {
		if (aLayout == null) return;
		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		if (aColumn > 0) {
			// Example: WIDTH 1080, MARGIN 21, two columns gives 540 - 84 = 456 px. Adding 21 px on
			// each side makes 498 per button, so two fit in 1080. Zero or a negative column count
			// skips this branch.
			w = (WIDTH / aColumn) - (MARGIN * 4);
		}

		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflating against aLayout without attaching gives the button layout params of aLayout's
		// type, taken from the layout file.
		Button b = (Button)inflater.inflate(R.layout.button, aLayout, false);
		b.setText(aText);
		if (typeface != null) {
			b.setTypeface(typeface);
		}
		b.setOnClickListener(aCallback);
		// Gives each button a distinct id taken from the shared static counter.
		b.setId(++lastButtonId);

		if (aColumn > 0) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.setMargins(MARGIN, MARGIN, MARGIN, MARGIN);
			aLayout.addView(b, params);
		} else {
			// Keeps the layout params produced by inflation rather than the column sizing.
			aLayout.addView(b);
		}
	}

	/**
	 * The listener is set on the whole inflated row, so a tap on the icon or either text line
	 * reaches it.
	 */
	public void addOption(LinearLayout aLayout, Drawable aIcon, String aTitle, String aSubTitle, View.OnClickListener aCallback) {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout l = (LinearLayout)inflater.inflate(R.layout.option, aLayout, false);


		ImageView i = (ImageView)l.findViewById(R.id.image);
		i.setImageDrawable(aIcon);


		TextView t = (TextView)l.findViewById(R.id.titleText);
		t.setText(aTitle);
		if (typeface != null) {
			t.setTypeface(typeface);
		}

		t = (TextView)l.findViewById(R.id.subTitleText);
		t.setText(aSubTitle);
		if (typeface != null) {
			t.setTypeface(typeface);
		}

		l.setOnClickListener(aCallback);
		aLayout.addView(l);
	}

	/**
	 * Writes into the custom action bar view created in onCreate, not the hidden stock title. A
	 * call with a String argument resolves to this overload rather than
	 * Activity.setTitle(CharSequence).
	 */
	public void setTitle (String aTitle) {
		View v = getSupportActionBar().getCustomView();
		TextView tv = (TextView) v.findViewById(R.id.action_custom_title);
		tv.setText(aTitle);
	}

	/**
	 * Appends a labelled field to m_panel and returns the EditText so the caller can read it
	 * later, e.g. through getInputFieldString.
	 */
	public EditText addInputField (String aLabel) {

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.input_field, m_panel, false);
		TextView t = (TextView) l.findViewById(R.id.label);
		EditText e = (EditText) l.findViewById(R.id.text);

		if (typeface != null) {
			t.setTypeface(typeface);
			e.setTypeface(typeface);
		}
		t.setText(aLabel);

		setFocusManagement(e);

		m_panel.addView(l);

		return e;
	}

	public String getInputFieldString (EditText aText) {
		return aText.getText().toString();
	}

	public void clear() {
		// Removes only the rows; lastButtonId is not reset, so buttons added afterwards still get
		// new ids.
		m_panel.removeAllViews();
	}

	public TextView addTextField (String aText) { return addTextField (aText, RelativeLayout.ALIGN_PARENT_LEFT, Color.WHITE ,0); }
	public TextView addTextField (String aText, int aColor) { return addTextField (aText, RelativeLayout.ALIGN_PARENT_LEFT, aColor, 0); }
	public TextView addSmallTextField (String aText) { return addTextField (aText, RelativeLayout.ALIGN_PARENT_LEFT, Color.WHITE, 14); }
	public TextView addTextField (String aText, int aAlignment, int aColor, int aTextSize) {

		// Any size below 1 falls back to 18, which is why the shorter overloads pass 0, while
		// addSmallTextField passes 14. setTextSize with a bare float is in scaled pixels.
		if (aTextSize < 1) {
			aTextSize = 18;
		}

		TextView t = new TextView (this);
		t.setText (aText);
		t.setTextColor(aColor);
		t.setPadding(5, 10, 5, 10);
		t.setTextSize(aTextSize);

		if (typeface != null) {
			t.setTypeface(typeface, Typeface.NORMAL);
		}

		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pa.addRule(aAlignment);
		m_panel.addView(t, pa);

		return t;
	}

	/**
	 * Same styling as addTextField with white 18 sp text, but targets any panel and adds no
	 * alignment rule.
	 */
	public TextView addTextFieldToPanel (LinearLayout aPanel, String aText) {
		TextView t = new TextView (this);
		t.setText (aText);
		t.setTextColor(Color.WHITE);
		t.setPadding(5, 10, 5, 10);
		t.setTextSize(18);

		if (typeface != null) {
			t.setTypeface(typeface, Typeface.NORMAL);
		}

		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		aPanel.addView(t, pa);

		return t;
	}

	public void addCenteredTextField(String aText) {
		// m_panel is a LinearLayout, which reads no RelativeLayout rule, so the centring is its
		// layout gravity.
		TextView t = addTextField(aText, RelativeLayout.CENTER_IN_PARENT, Color.WHITE, 0);
		((LinearLayout.LayoutParams) t.getLayoutParams()).gravity = Gravity.CENTER;
	}


	/**
	 * Same as addInputField except that it inflates the single-line row layout.
	 */
	public EditText addLineInputField(String aText) {

		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.line_input_field, m_panel, false);
		TextView t = (TextView) l.findViewById(R.id.label);
		EditText e = (EditText) l.findViewById(R.id.text);

		if (typeface != null) {
			t.setTypeface(typeface);
			e.setTypeface(typeface);
		}
		t.setText(aText);


		setFocusManagement(e);

		m_panel.addView(l);

		return e;
	}

	/**
	 * Builds the row in code: the label is left-aligned and vertically centred, and the field is
	 * aligned right at a quarter of WIDTH, e.g. 270 px when WIDTH is 1080.
	 */
	public EditText addLineInputField(LinearLayout aLayout, String aLabel, EditText aEditText, int aColor) {
		RelativeLayout l = new RelativeLayout(this);
		l.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
		int padding = 10;
		l.setPadding(padding, padding, padding, padding);

		TextView t = new TextView(this);
		t.setText(aLabel);
		t.setTextColor(aColor);
		t.setTextSize(18);

		if (typeface != null) {
			t.setTypeface(typeface, Typeface.NORMAL);
		}

		RelativeLayout.LayoutParams pa = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pa.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		pa.addRule(RelativeLayout.CENTER_VERTICAL);
		l.addView(t, pa);


		EditText e;
		// Passing a prepared EditText lets the caller configure it beforehand. It must not already
		// have a parent, because addView throws for a view that is still attached elsewhere.
		if (aEditText == null) {
			e = new EditText(this);
		} else {
			e = aEditText;
		}
		e.setTextColor(aColor);

		RelativeLayout.LayoutParams pb = new RelativeLayout.LayoutParams(WIDTH / 4, RelativeLayout.LayoutParams.WRAP_CONTENT);
		pb.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		if (typeface != null) {
			e.setTypeface(typeface);
		}
		l.addView(e, pb);

		// Replaces any focus listener the caller set on a passed-in EditText.
		setFocusManagement(e);

		aLayout.addView(l);
		return e;
	}

	/**
	 * aSelected is an index into aOptions and becomes the spinner's initial selection.
	 */
	public Spinner addSpinner (LinearLayout aLayout, String aText, String[] aOptions, int aSelected) {
		LayoutInflater inflater = LayoutInflater.from(this);
		View l = inflater.inflate(R.layout.spinner, aLayout, false);

		TextView t = (TextView)l.findViewById(R.id.spinnerText);
		t.setText(aText);
		if (typeface != null) {
			t.setTypeface(typeface);
		}

		Spinner s = (Spinner)l.findViewById(R.id.spinner);


		// spinnertext styles the closed spinner, while the platform dropdown item styles the open
		// list.
		ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.spinnertext, aOptions);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		s.setAdapter(adapter);
		s.setSelection(aSelected);

		aLayout.addView(l);
		return s;
	}

	public CheckBox addCheckBox (String aText) {
		LayoutInflater inflater = LayoutInflater.from(this);
		// The returned CheckBox is the caller's handle for reading the checked state later.
		RelativeLayout l = (RelativeLayout)inflater.inflate(R.layout.line_checkbox, m_panel, false);
		CheckBox c = (CheckBox) l.findViewById(R.id.check);
		if (typeface != null) {
			c.setTypeface(typeface);
		}
		c.setText(aText);

		m_panel.addView(l);
		return c;
	}


	public RadioGroup addRadioGroup (String aLabel, String aOption1, String aOption2) {
		LayoutInflater inflater = LayoutInflater.from(this);
		RelativeLayout l = (RelativeLayout) inflater.inflate(R.layout.line_radiogroup, m_panel, false);
		RadioGroup g = (RadioGroup) l.findViewById(R.id.radiogroup);

		RadioButton r = (RadioButton)inflater.inflate(R.layout.item_radiobutton, m_panel, false);
		r.setText(aOption1);
		// Every group reuses these same two ids, so getCheckedRadioButtonId on the returned group
		// tells which option was picked, not which group it belongs to.
		r.setId(R.id.radiobutton01);
		g.addView(r);

		RadioButton r2 = (RadioButton)inflater.inflate(R.layout.item_radiobutton, m_panel, false);
		r2.setText(aOption2);
		r2.setId(R.id.radiobutton02);
		g.addView(r2);

		if (typeface != null) {
			r.setTypeface(typeface);
			r2.setTypeface(typeface);
		}
		// The first option starts selected, so the group always begins with a choice.
		r.setChecked(true);
		m_panel.addView(l);
		return g;
	}

	@SuppressLint({"DefaultLocale", "InflateParams"})
	public LinearLayout addAdvancedSection (LinearLayout aLayout, String aText) {


		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated with no parent, so the root layout params from the XML are dropped and aLayout
		// supplies default ones.
		LinearLayout l = (LinearLayout)inflater.inflate(R.layout.advancedsection, null);
		final LinearLayout sp = (LinearLayout) l.findViewById(R.id.sp);


		final TextView t = (TextView)l.findViewById(R.id.advancedText);
		// Uppercases using the device locale, which is the lint check the annotation suppresses.
		t.setText(aText.toUpperCase());
		if (typeface != null) {
			t.setTypeface(typeface);
		}
		// Each tap flips the body between VISIBLE and GONE and swaps the arrow to match. The
		// starting state comes from the layout file.
		t.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sp.getVisibility() == View.VISIBLE) {
					sp.setVisibility(View.GONE);
					t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);
				} else {
					sp.setVisibility(View.VISIBLE);
					t.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowup, 0, 0, 0);
				}
			}
		});

		aLayout.addView(l);

		// Returns the collapsible body, so callers add their rows into it rather than into
		// aLayout.
		return sp;
	}

	public void addSpace (LinearLayout aLayout, int aHeight) {
		LinearLayout l = new LinearLayout (this);
		// aHeight is in pixels and produces an empty vertical gap.
		l.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, aHeight));
		l.setOrientation(LinearLayout.VERTICAL);
		aLayout.addView(l);
	}

	public void addHeader (String aText) {
		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout l = (LinearLayout)inflater.inflate(R.layout.header, null);
		TextView t = (TextView)l.findViewById(R.id.headerText);
		// The header text is uppercased with the device locale.
		t.setText(aText.toUpperCase());

		if (typeface != null) {
			t.setTypeface(typeface);
		}

		m_panel.addView(l);
	}

	/**
	 * Shows the dialog immediately. The callback runs only for non-blank trimmed text, and Cancel
	 * just closes the dialog. The returned field lets the caller adjust it, e.g. its input type.
	 */
	public EditText addInputPopupSimple (String aTitle, String aMessage, final Callback<String> aCallback) {
		final EditText input = new EditText(this);

		 final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(aTitle)
				.setMessage(aMessage)
				.setView(input)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String s = input.getText().toString().trim();
						if (!"".equals(s)) {
							aCallback.execute(s);
						}
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).show();

		input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL with ACTION_DOWN is the Enter key path; checking the down action keeps
				// the matching key-up from submitting a second time.
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					String s = input.getText().toString().trim();
					if (!"".equals(s)) {
						aCallback.execute(s);
					}
					// Dismisses even when the text is blank, unlike the Ok path, where the
					// dialog's own button closes it.
					dialog.dismiss();
				}
				// Consumes every editor action, so no default handling runs for this field.
				return true;
			}
		});

		setFocusManagement(input);

		return input;
	}

	/**
	 * Unlike the simple popup, the callback always receives both trimmed strings in label order,
	 * even when they are empty.
	 */
	public void addInputPopupDouble (String aTitle, String aLabel01, String aLabel02, final Callback<String[]> aCallback) {

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout l = (LinearLayout)inflater.inflate(R.layout.popupdouble, null);

		TextView label01 = (TextView) l.findViewById(R.id.label01);
		final EditText input01 = (EditText) l.findViewById(R.id.text01);
		TextView label02 = (TextView) l.findViewById(R.id.label02);
		final EditText input02 = (EditText) l.findViewById(R.id.text02);

		label01.setText(aLabel01);
		label02.setText(aLabel02);


		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(aTitle)
				.setView(l)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						String [] result = new String[2];
						result[0] = input01.getText().toString().trim();
						result[1] = input02.getText().toString().trim();
						aCallback.execute(result);
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {}
		}).show();


		input01.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					setFocusManagement(input02);
				}
				return true;
			}
		});

		// Pressing Enter in the second field submits both values and closes the dialog, matching
		// the Ok button.
		input02.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_DOWN) {
					String[] result = new String[2];
					result[0] = input01.getText().toString().trim();
					result[1] = input02.getText().toString().trim();
					aCallback.execute(result);
					dialog.dismiss();
				}
				return true;
			}
		});

		// Only input01 gets the keyboard focus handling when the dialog opens.
		setFocusManagement(input01);
	}

	/**
	 * Showing the keyboard is posted 100 ms after focus arrives. If focus leaves first, the
	 * pending request is removed before it runs and the keyboard is hidden. Calling this again on
	 * the same field replaces both the listener and its runnable.
	 */
	public void setFocusManagement (final EditText editText) {

		// One runnable per field, so that losing focus removes the request that gaining it posted.
		final Runnable r = new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) ScrollActivity.this.getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
				}

			}
		};

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {


				if (hasFocus) {
					Log.i (TAG, "[FOCUS] Focus get - Posting");
					editText.postDelayed(r, 100);
				} else {
					Log.i (TAG, "[FOCUS] Focus lost");
					editText.removeCallbacks(r);
					InputMethodManager imm = (InputMethodManager) ScrollActivity.this.getSystemService(INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					}
				}
			}
		});
	}

	/**
	 * Focus is requested 100 ms later through the view's queue, and nothing cancels that pending
	 * request.
	 */
	public void setFocus(final View v) {

		final Runnable r = new Runnable() {
			@Override
			public void run() {
				v.requestFocus();
			}
		};

		Log.i(TAG, "[FOCUS] setFocus");
		v.postDelayed(r, 100);
	}


}
