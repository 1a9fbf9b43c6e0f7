/*
 * These tests drive the text entry dialog the way the engine does. SoftwareKeyboard.show posts the
 * dialog, and the engine then polls isDone and getText after OK or cancel. The text is filtered by
 * input type and limited by maxlen. The last test checks that TouchEventIdleThrottlingMeasures
 * start and stop report only real changes of state.
 */
package jp.obririx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.text.InputType;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** J5: text entry, shown by the engine and polled for its result; and J6, idle prevention. */
@RunWith(RobolectricTestRunner.class)
public class SoftwareKeyboardTest {
	private NativeLibLoader activity;

	@Before
	public void setUp() {
		activity = TestSupport.launch();
	}

	private EditText show(String text, int type, int maxlen) {
		SoftwareKeyboard.show(activity, text, type, maxlen);
		// The dialog is posted, so the looper must run before it can be found; isDone stays false
		// until it closes.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SoftwareKeyboard.isDone());
		return (EditText) ShadowDialog.getLatestDialog().findViewById(SoftwareKeyboard.id.EDIT_TEXT);
	}

	private String typeAndPressOk(EditText field, String typed) {
		// The field's second sibling is the OK button.
		field.setText(typed);
		((ViewGroup) field.getParent()).getChildAt(1).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SoftwareKeyboard.isDone());
		return SoftwareKeyboard.getText();
	}

	@Test
	public void okReturnsTheFilteredText() {
		// With the normal type, a surrogate pair and a tab are dropped, so only "ab" is kept.
		assertEquals("ab", typeAndPressOk(show("", SoftwareKeyboard.TYPE_NORMAL, 0), "a\uD83D\uDE00\tb"));
	}

	@Test
	public void eachInputTypeFiltersItsCharacters() {
		// The alphabet type keeps letters, digits, space, apostrophe and period, and drops '-' and
		// '!'.
		assertEquals("Abc 1'.", typeAndPressOk(show("", SoftwareKeyboard.TYPE_ALPHABET, 0), "Ab-c 1'.!"));
		// The capitals type upper-cases the letters and drops digits.
		assertEquals("AB.C", typeAndPressOk(show("", SoftwareKeyboard.TYPE_ALPHABET_CAPS, 0), "ab.c1"));
		EditText password = show("", SoftwareKeyboard.TYPE_PASSWORD, 0);
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
		assertEquals("p@ss", typeAndPressOk(password, "p@ss"));
		EditText number = show("", SoftwareKeyboard.TYPE_NUMBER, 0);
		assertEquals(InputType.TYPE_CLASS_NUMBER, number.getInputType());
	}

	@Test
	public void theLengthIsLimited() {
		// A maxlen of 5 cuts the text to five characters, while 0, as used above, sets no limit.
		assertEquals("abcde", typeAndPressOk(show("", SoftwareKeyboard.TYPE_NORMAL, 5), "abcdefgh"));
	}

	@Test
	public void cancelKeepsTheInitialText() {
		EditText field = show("initial", SoftwareKeyboard.TYPE_NORMAL, 0);
		assertEquals("initial", field.getText().toString());
		field.setText("changed");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Cancelling returns the initial text, discarding the edit.
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SoftwareKeyboard.isDone());
		assertEquals("initial", SoftwareKeyboard.getText());
	}

	@Test
	public void idlePreventionStartsAndStopsOnce() {
		TouchEventIdleThrottlingMeasures measures = new TouchEventIdleThrottlingMeasures();
		// start and stop return true only when they change state, so repeating either one returns
		// false, and start works again after a stop.
		assertTrue(measures.start());
		assertFalse(measures.start());
		assertTrue(measures.stop());
		assertFalse(measures.stop());
		assertTrue(measures.start());
		measures.shutdown();
	}
}
