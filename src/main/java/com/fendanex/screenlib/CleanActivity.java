/*
 * Base activity that loads the cleanactivity layout and offers helpers that build form views in
 * code and add them to a caller's panel: bold white text views, labelled spinners, checkboxes,
 * collapsible sections and spacers. Most helpers return the control they create so the caller can
 * read or change it later. bottomBar is looked up in onCreate and emptied in onPause, and the
 * action bar's Home button leads to onBackPressed.
 */
package com.fendanex.screenlib;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

@Deprecated
public class CleanActivity extends AppCompatActivity
{
    public static int MARGIN = 0;
    public static int WIDTH = 0;

    public LinearLayout m_panel = null;

    public RelativeLayout bottomBar = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setContentView must run first, or findViewById would not find the bottom view.
        setContentView(R.layout.cleanactivity);
        bottomBar = (RelativeLayout) findViewById(R.id.bottom);
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Views placed in bottomBar are lost on every pause, so whatever fills it has to add them
        // again when the activity comes back.
        bottomBar.removeAllViews();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.screenlibmenu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The Home/Up button acts as Back
        if (item.getItemId() == android.R.id.home)
        {
            onBackPressed();
        }
        // Returning true for every item marks each menu selection as handled, not only Home.
        return true;
    }

    public void displayProgressBar()
    {
        setSupportProgressBarIndeterminateVisibility(true);
    }

    public void hideProgressBar()
    {
        setSupportProgressBarIndeterminateVisibility(false);
    }

    public Button addButton(LinearLayout panel, String label, android.view.View.OnClickListener listener, int flags)
    {
        return null;
    }

    public Button addButton(LinearLayout panel, String label, android.view.View.OnClickListener listener)
    {
        return addButton(panel, label, listener, 0);
    }

    /**
     * Needs a theme with an action bar, since getSupportActionBar returns null without one.
     */
    public void setTitle(String title)
    {
        getSupportActionBar().setTitle(title);
    }

    public EditText addInputField(LinearLayout panel, String hint)
    {
        return new EditText(this);
    }

    public void clear(LinearLayout panel)
    {
        panel.removeAllViews();
    }

    /**
     * Left-aligned text with the same margin on every side.
     */
    public TextView addTextField(LinearLayout panel, String message, int margin)
    {
        return addTextView(panel, message, RelativeLayout.ALIGN_PARENT_LEFT, margin);
    }

    /**
     * Passing -1 tells addTextView to set no margin.
     */
    public TextView addTextField(LinearLayout panel, String message)
    {
        return addTextView(panel, message, RelativeLayout.ALIGN_PARENT_LEFT, -1);
    }

    public TextView addCenteredTextField(LinearLayout panel, String message)
    {
        // A LinearLayout reads no RelativeLayout rule, so the centring is its layout gravity.
        TextView view = addTextView(panel, message, RelativeLayout.CENTER_IN_PARENT, -1);
        ((LinearLayout.LayoutParams) view.getLayoutParams()).gravity = Gravity.CENTER;
        return view;
    }

    /**
     * Padding is 5 px at the sides and 10 px at top and bottom, while the RelativeLayout overload
     * uses 5 px all round.
     */
    public TextView addTextView(LinearLayout panel, String message, int align, int margin)
    {
        TextView view = new TextView(this);
        view.setText(message);
        // The text is white; a margin of 0 or more is set on every side, and -1 sets none.
        view.setTextColor(Color.WHITE);
        view.setPadding(5, 10, 5, 10);
        view.setTextSize(18);
        view.setTypeface(Typeface.create("arial", Typeface.BOLD));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(align);
        if (margin >= 0) params.setMargins(margin, margin, margin, margin);
        panel.addView(view, params);
        return view;
    }

    /**
     * Centres the text vertically only; horizontally it stays at the panel's left.
     */
    public TextView addCenteredTextView(RelativeLayout panel, String message)
    {
        return addTextView(panel, message, RelativeLayout.CENTER_VERTICAL, -1);
    }

    public TextView addTextView(RelativeLayout panel, String message, int align, int margin)
    {
        TextView view = new TextView(this);
        view.setText(message);
        view.setTextColor(Color.WHITE);
        view.setPadding(5, 5, 5, 5);
        view.setTextSize(18);
        view.setTypeface(Typeface.create("arial", Typeface.BOLD));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(align);
        if (margin >= 0) params.setMargins(margin, margin, margin, margin);
        panel.addView(view, params);
        return view;
    }

    /**
     * Inflates the spinner row layout, sets its label and fills it from values, using spinnertext
     * for items and the platform's dropdown rows; val is the index selected at the start. The
     * whole row goes into panel, and the inner Spinner is returned so the caller can read the
     * choice.
     */
    public Spinner addSpinner(LinearLayout panel, String labelText, String[] values, int val)
    {
        LayoutInflater lin = LayoutInflater.from(this);
        LinearLayout spinner = (LinearLayout) lin.inflate(R.layout.spinner, null);

        TextView lab = (TextView) spinner.findViewById(R.id.spinnerText);
        lab.setText(labelText);
        Spinner sp = (Spinner) spinner.findViewById(R.id.spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.spinnertext, values);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sp.setAdapter(adapter);
        sp.setSelection(val);
        panel.addView(spinner);
        return sp;
    }

    /**
     * Puts the label on the left, vertically centred, and the checkbox on the right of a padded
     * row; only the CheckBox is returned.
     */
    public CheckBox addCheckBox(LinearLayout panel, String labelText)
    {
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        rl.setPadding(10, 10, 10, 10);

        TextView view = new TextView(this);
        view.setText(labelText);
        view.setTextColor(Color.WHITE);
        view.setTextSize(18);
        view.setTypeface(Typeface.create("arial", Typeface.BOLD));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        rl.addView(view, params);
        CheckBox cb = new CheckBox(this);
        params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        rl.addView(cb, params);
        panel.addView(rl);
        return cb;
    }

    /**
     * The lint warning is suppressed because toUpperCase uses the device's default locale.
     */
    @SuppressLint("DefaultLocale")
    public LinearLayout addAdvancedSection(LinearLayout panel, String labelText)
    {
        LayoutInflater lin = LayoutInflater.from(this);
        LinearLayout section = (LinearLayout) lin.inflate(R.layout.advancedsection, null);
        final LinearLayout sp = (LinearLayout) section.findViewById(R.id.sp);
        final TextView tv = (TextView) section.findViewById(R.id.advancedText);
        tv.setText(labelText.toUpperCase());
        // Each tap switches the content between VISIBLE and GONE and swaps the arrow icon: up when
        // open, down when closed.
        tv.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                if (sp.getVisibility() == LinearLayout.VISIBLE)
                {
                    sp.setVisibility(LinearLayout.GONE);
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowdown, 0, 0, 0);
                }
                else
                {
                    sp.setVisibility(LinearLayout.VISIBLE);
                    tv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.arrowup, 0, 0, 0);
                }

            }
        });
        panel.addView(section);
        // Returns the inner container, so callers add their fields to the collapsible part rather
        // than to section.
        return sp;
    }

    /**
     * Adds an empty full-width view, size pixels high, to leave a gap before the next view.
     */
    public void addSpace(LinearLayout panel, int size)
    {
        LinearLayout space = new LinearLayout(this);
        RelativeLayout.LayoutParams LLparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, size);
        space.setLayoutParams(LLparams);
        space.setOrientation(LinearLayout.VERTICAL);
        panel.addView(space);
    }

}
