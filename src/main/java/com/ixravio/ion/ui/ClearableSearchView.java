package com.ixravio.ion.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixravio.android.ion.R;

/**
 * Basic search view to be used for searching through Strings.
 */
public class ClearableSearchView extends FrameLayout {

  private ClearableEditText clearableEditText;
  private ImageView hintTextIcon;

  /**
   * Every constructor runs initializeUI, so the child views exist however the view is created.
   */
  public ClearableSearchView(Context context) {
    super(context);
    initializeUI();
  }

  public ClearableSearchView(Context context, AttributeSet attrs) {
    super(context, attrs);
    initializeUI();
  }

  public ClearableSearchView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    initializeUI();
  }

  /**
   * Adds a text watcher to the search bar so you can be notified of the user's query
   *
   * @param textWatcher notifies about text changed events in the search bar
   */
  public void addSearchQueryTextWatcher(TextWatcher textWatcher) {
    if (textWatcher == null) {
      throw new IllegalArgumentException("textWatcher cannot be null");
    }
    //handle if duplicate text watchers are added.
    clearableEditText.editTextField.removeTextChangedListener(textWatcher);
    // Removing first means a watcher passed twice stays registered once and is not called twice
    // per edit.
    clearableEditText.editTextField.addTextChangedListener(textWatcher);
  }

  /**
   * requests focus to the search bar
   */
  public void requestFocusOnSearchBar() {
    clearableEditText.editTextField.requestFocus();
  }

  /**
   * Set text to be in the search bar
   *
   * @param searchText the preset text in the search bar
   */
  public void setSearchText(String searchText) {
    if (searchText == null) {
      throw new IllegalArgumentException("searchText cannot be null");
    }
    clearableEditText.editTextField.setText(searchText);
  }

  /**
   * Sets the specified <code>TextView.OnEditorActionListener</code> to be called when an action
   * is performed on the editor.
   *
   * @param editorActionListener the editor action listener to be notified of action performed
   * on the editor.
   */
  public void setEditorActionListener(TextView.OnEditorActionListener editorActionListener) {
    if (editorActionListener == null) {
      throw new IllegalArgumentException("editorActionListener cannot be null");
    }
    clearableEditText.editTextField.setOnEditorActionListener(editorActionListener);
  }

  public String getSearchText() {
    return clearableEditText.editTextField.getText().toString();
  }

  /**
   * Initialize the ui.
   * Inflates using custom_search_view layout.
   * Sets the hint text, text color, IME action and icon alpha of the search view.
   */
  private void initializeUI() {
    // Inflate the main view
    final LayoutInflater inflater = (LayoutInflater) getContext().
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Attaching to this view makes the layout's views children of this FrameLayout, which is what
    // lets the findViewById calls below find them.
    inflater.inflate(R.layout.custom_search_view, this, true);


    hintTextIcon = (ImageView) findViewById(R.id.search_view_hint_icon);

    clearableEditText = (ClearableEditText) findViewById(R.id.search_view_clearable_edit_text);

    // The six leading spaces shift only the hint text; typed text is unaffected.
    clearableEditText.editTextField.setHint("      " +
      getResources().getString(R.string.contact_list_search_hint));
    clearableEditText.editTextField.setTextColor(Color.WHITE);

    // Added here, before any caller's watcher, so the hint icon follows every text change,
    // including setSearchText.
    clearableEditText.editTextField.addTextChangedListener(new SearchViewTextWatcher());

    clearableEditText.editTextField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);

    // Image alpha runs from 0 to 255, so 100 makes both icons about 39% opaque.
    hintTextIcon.setImageAlpha(100);
    clearableEditText.clearButton.setImageAlpha(100);

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT);
    clearableEditText.editTextField.setLayoutParams(layoutParams);
  }


  /**
   * TextWatcher which hides the hint icon while the search bar contains text and shows it
   * again once the text is empty.
   */
  private class SearchViewTextWatcher implements TextWatcher {

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
      // Checking the current visibility means setVisibility is only called on a change; an icon
      // set INVISIBLE elsewhere is left as it is.
      if (s.length() > 0 && hintTextIcon.getVisibility() == VISIBLE) {
        hintTextIcon.setVisibility(GONE);
      } else if (s.length() == 0 && hintTextIcon.getVisibility() == GONE) {
        hintTextIcon.setVisibility(VISIBLE);
      }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
  }
}
