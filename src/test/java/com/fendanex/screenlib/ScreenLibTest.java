/*
 * Tests for the screenlib builders on ScrollActivity and CleanActivity. They cover input popups
 * and the values they pass back, fields added to the panel, and the collapsible advanced section.
 * Each test builds its activity with Robolectric, calls the builders directly and reads the result
 * with Screens.texts or from the returned views. ok presses the latest dialog's positive button
 * and idles the looper.
 */
package com.fendanex.screenlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fendanex.mistorneos.Screens;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreenLibTest {

	private static void ok() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void popupsCallBackWithTheirValues() {
		ScrollActivity screen = Robolectric.buildActivity(ScrollActivity.class).setup().get();
		List<String> simple = new ArrayList<>();
		// The simple popup returns its edit field and trims the text, so "  Ann " arrives as
		// "Ann".
		screen.addInputPopupSimple("Name", "Your name", simple::add).setText("  Ann ");
		ok();
		// Text of only spaces does not reach the callback, which leaves the list with one entry.
		screen.addInputPopupSimple("Name", "Your name", simple::add).setText("   ");
		ok();
		assertEquals(List.of("Ann"), simple);

		List<String[]> both = new ArrayList<>();
		// The double popup passes both trimmed values as one array and does pass an empty one on,
		// unlike the simple popup.
		screen.addInputPopupDouble("Score", "Home", "Away", both::add);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.text01)).setText(" 2");
		((EditText) dialog.findViewById(R.id.text02)).setText("");
		assertEquals("Away", ((TextView) dialog.findViewById(R.id.label02)).getText().toString());
		ok();
		assertEquals(List.of("2", ""), List.of(both.get(0)));
	}

	@Test
	public void fieldsAreAddedToThePanel() {
		ScrollActivity screen = Robolectric.buildActivity(ScrollActivity.class).setup().get();
		RadioGroup group = screen.addRadioGroup("Side", "Home", "Away");
		assertEquals(2, group.getChildCount());
		// The first radio button starts checked.
		assertEquals(R.id.radiobutton01, group.getCheckedRadioButtonId());
		CheckBox check = screen.addCheckBox("Extra time");
		screen.addHeader("Settings");
		screen.addCenteredTextField("Centred");
		TextView small = screen.addSmallTextField("Small");
		// Headers are shown in upper case.
		assertEquals(List.of("Home", "Away", "Extra time", "SETTINGS", "Centred", "Small"), Screens.texts(screen.m_panel));
		// Converting pixels back to scaled pixels shows the small field is 14sp.
		assertEquals(14f, small.getTextSize() / screen.getResources().getDisplayMetrics().scaledDensity, 0.01f);
		check.performClick();
		assertTrue(check.isChecked());
	}

	@Test
	public void advancedSectionOpensAndClosesFromItsHeader() {
		ScrollActivity screen = Robolectric.buildActivity(ScrollActivity.class).setup().get();
		// The section starts hidden, and its header text is upper-cased.
		LinearLayout section = screen.addAdvancedSection(screen.m_panel, "More");
		TextView header = (TextView) screen.m_panel.findViewById(R.id.advancedText);
		assertEquals("MORE", header.getText().toString());
		assertEquals(View.GONE, section.getVisibility());
		header.performClick();
		assertEquals(View.VISIBLE, section.getVisibility());
		// Opening shows the up arrow and closing shows the down arrow.
		assertEquals(R.drawable.arrowup, shadowOf(header.getCompoundDrawables()[0]).getCreatedFromResId());
		header.performClick();
		assertEquals(View.GONE, section.getVisibility());
		assertEquals(R.drawable.arrowdown, shadowOf(header.getCompoundDrawables()[0]).getCreatedFromResId());
	}

	@Test
	public void cleanActivityAddsItsViews() {
		CleanActivity screen = Robolectric.buildActivity(CleanActivity.class).setup().get();
		assertTrue(screen.bottomBar != null);
		LinearLayout panel = new LinearLayout(screen);
		TextView title = screen.addTextField(panel, "Title", 10);
		Spinner spinner = screen.addSpinner(panel, "Rounds", new String[] { "1", "2" }, 1);
		CheckBox check = screen.addCheckBox(panel, "Extra");
		LinearLayout section = screen.addAdvancedSection(panel, "More");
		screen.addSpace(panel, 10);
		// One child per add call, so the checkbox sits inside a wrapper whose parent is the panel,
		// as checked below.
		assertEquals(5, panel.getChildCount());
		// The spinner starts at the index given, 1.
		assertEquals(1, spinner.getSelectedItemPosition());
		assertTrue(Screens.texts(panel).toString(), Screens.texts(panel).containsAll(List.of("Title", "Rounds", "Extra", "MORE")));
		assertTrue(check.getParent().getParent() == panel);
		assertEquals(View.GONE, section.getVisibility());
		assertEquals(Color.WHITE, title.getCurrentTextColor());
		// The 10 passed to addTextField becomes the field's left margin.
		assertEquals(10, ((ViewGroup.MarginLayoutParams) title.getLayoutParams()).leftMargin);
	}
}
