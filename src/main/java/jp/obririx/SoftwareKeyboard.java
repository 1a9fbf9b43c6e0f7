/*
 * Shows a small dialog at the bottom of the screen with a single-line text field and an OK button,
 * for text entry started from a thread other than the UI thread. show() stores the starting text
 * and clears the done flag, then builds the dialog on the UI thread. The dialog reads that text in
 * its constructor and, on OK or the IME Done action, writes the edited text back. The caller polls
 * isDone() and reads getText(); the static volatile fields carry the data between the two threads.
 * Text watchers and input filters chosen by the type argument limit what can be typed.
 */
package jp.obririx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SoftwareKeyboard extends Dialog {
    /**
     * Fixed view id that lets the show listener find the text field inside the dialog.
     */
    public class id {
        public static final int EDIT_TEXT = 1;
        
    }
	static final String TAG = "OSKDialog";

	private Context mContext;
	private EditText mEditText;
	
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_ALPHABET = 1;
	public static final int TYPE_ALPHABET_CAPS = 2;
	public static final int TYPE_PASSWORD = 3;
	public static final int TYPE_NUMBER = 4;
	/**
	 * Holds the starting text before the dialog opens and the edited text after OK or Done. On
	 * cancel it keeps the starting text.
	 */
	public static volatile String sString;
	/**
	 * Cleared by show() and set by the dismiss listener, which also runs when the dialog is
	 * cancelled.
	 */
	public static volatile boolean sIsDone = false;
	
	

	public SoftwareKeyboard(Context context) {
		super(context);
		
		mContext = context;
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// Relies on show() having set sString before posting to the UI thread.
		View v = this.createOnScreenKeyboardView(sString);
		this.getWindow().setGravity(Gravity.BOTTOM);
		// Removes dimming so the content behind the dialog stays fully visible.
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		this.setContentView(v);
	}

	View createOnScreenKeyboardView(String text) {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// The field takes 70% of the screen width, e.g. 756 px on a 1080 px wide display.
		int w = (int) (metrics.widthPixels*0.7f);        
		
		ColorDrawable d = new ColorDrawable();
		// A fully transparent background leaves only the field and the button visible.
		d.setAlpha(0);
		this.getWindow().setBackgroundDrawable(d);

		LinearLayout ll = new LinearLayout(mContext);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		ll.setLayoutParams(params);

		mEditText = new EditText(mContext);
		mEditText.setId(id.EDIT_TEXT);
		mEditText.setText(text);
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		params1.weight = 1;
		params1.width = w;
		mEditText.setLayoutParams(params1);
		mEditText.setSingleLine(true);
		// Selecting the starting text means the first keystroke replaces it.
		mEditText.selectAll();
		

		Button btn = new Button(mContext);
		// Uses the platform's own "ok" string so the button label follows the system language.
		int res_id = mContext.getResources().getIdentifier("ok", "string", "android");
		
		btn.setText(res_id);

		ll.addView(mEditText);
		ll.addView(btn);

		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the Done action closes the dialog; other editor actions are left to the
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					closeDialog();
					return true;
				}
				return false;
			}
		});

		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}
		});

		return ll;
	}

	/**
	 * Stores the field's text only on OK or Done; a cancel never reaches here.
	 */
	void closeDialog() {
		this.dismiss();
		sString = mEditText.getEditableText().toString();
	}

	/**
	 * Can be called from any thread but needs an Activity. str must not be null. maxlen of 0 or
	 * less means no length limit. A type outside the five constants adds no watcher and keeps the
	 * default input type.
	 */
	public static void show(final Context context, final String str, final int type, final int maxlen) {
		// Both fields are reset before the UI thread runs, so a caller polling isDone() right
		// after this sees false.
		sString = new String(str);
		sIsDone = false;
		
		Activity a = (Activity)context;
		a.runOnUiThread(new Runnable() {
    		public void run() {
				final Dialog dlg = new SoftwareKeyboard(context);
				dlg.setOnShowListener(new Dialog.OnShowListener() {
					public void onShow(DialogInterface dialog) {
						// The field is looked up in onShow, once the dialog's views exist.
						EditText editText = (EditText)dlg.findViewById(id.EDIT_TEXT);
						ArrayList<InputFilter> inputFilter = new ArrayList<InputFilter>();
						 
						switch(type){
				        case TYPE_NORMAL:
				        	editText.addTextChangedListener(new BmpOnlyTextWatcher());
				        	break;
						case TYPE_ALPHABET:
							 editText.addTextChangedListener(new AlphabetOnlyFormattingTextWatcher());
							 break;
				        // The AllCaps filter turns lowercase into uppercase before the watcher
				        // runs, so "ab" becomes "AB" instead of being deleted.
				        case TYPE_ALPHABET_CAPS:
				            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				            editText.addTextChangedListener(new AlphabetCapsOnlyFormattingTextWatcher());
				            inputFilter.add(new InputFilter.AllCaps());
				            break;
				        case TYPE_PASSWORD:
				        	editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				        	break;
				        case TYPE_NUMBER:
				            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
				        	break;
				        }
						if (maxlen > 0) {
							inputFilter.add(new InputFilter.LengthFilter(maxlen));
						}
						// setFilters replaces the field's existing filters, so it is skipped when
						// there is nothing to add.
						if (inputFilter.size() > 0) 
						editText.setFilters(inputFilter.toArray(new InputFilter[0]));

					    InputMethodManager inputMethodManager =
				        (InputMethodManager) context.getSystemService(Activity.INPUT_METHOD_SERVICE);
				        // Requested in onShow because the field must be attached to a shown window
				        // for the keyboard to appear.
				        inputMethodManager.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
					}
				});
				
				dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
					}
				});

				// Runs for OK, Done and cancel alike, so isDone() turning true does not say
				// whether the text was confirmed.
				dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
					public void onDismiss(DialogInterface dialog) {
						sIsDone = true;
					}
				});

				dlg.show();
			}
		});
	}
	/**
	 * Returns the starting text until OK or Done stores the edited text.
	 */
	public static String getText() {
    	return sString;
    }
    public static boolean isDone() {
    	return sIsDone;
    }

    	/**
    	 * Deletes UTF-16 surrogate halves and ISO control characters, which removes any character
    	 * outside the Basic Multilingual Plane. For example, "a", an emoji, then "b" is four chars
    	 * and becomes "ab".
    	 */
    	public static class BmpOnlyTextWatcher implements TextWatcher {
	        boolean mFormatting = false;
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	         
	        public void afterTextChanged(final Editable text) {
	            // Deleting text fires afterTextChanged again, and this flag stops that nested call
	            // from scanning while the outer one is still running.
	            if (!mFormatting) {
	                mFormatting = true;
	                int i = 0;
	    			while(i < text.length()) {
	    				char uc = text.charAt(i);
	    				if ((Character.isHighSurrogate(uc) || Character.isLowSurrogate(uc)) || Character.isISOControl(uc)) {
	    					text.delete(i, i + 1);
	    					// No increment after a delete, because the next char has moved into
	    					// position i.
	    					continue;
	    				}
	    				i++;
	    			}
	                mFormatting = false;
	            }
	        }
        }
        /**
         * Keeps only uppercase A to Z, the period and the space; "A-B" becomes "AB".
         */
        public static class AlphabetCapsOnlyFormattingTextWatcher implements TextWatcher {
	        boolean mFormatting = false;
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	         
	        public void afterTextChanged(final Editable text) {
	            if (!mFormatting) {
	                mFormatting = true;
	                int i = 0;
	    			while(i < text.length()) {
	    				char uc = text.charAt(i);
	    				String str = String.valueOf(uc);
	    				if (!str.matches("[A-Z\\. ]")) {
		    				text.delete(i, i + 1);
		    				continue;
	    				}
	    				i++;
	    			}
	                mFormatting = false;
	            }
	        }
        }
        /**
         * Keeps ASCII letters, digits, the period, the space and the apostrophe; "é1-x" becomes
         * "1x".
         */
        public static class AlphabetOnlyFormattingTextWatcher implements TextWatcher {
	        boolean mFormatting = false;
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
	        public void onTextChanged(CharSequence s, int start, int before, int count) { }
	         
	        public void afterTextChanged(final Editable text) {
	            if (!mFormatting) {
	                mFormatting = true;
	                int i = 0;
	    			while(i < text.length()) {
	    				char uc = text.charAt(i);
	    				String str = String.valueOf(uc);
	    				if (!str.matches("[0-9a-zA-Z\\. ']")) {
		    				text.delete(i, i + 1);
		    				continue;
	    				}
	    				i++;
	    			}
	                mFormatting = false;
	            }
	        }
        }
}
