/*
 * Builds a place search widget: a top bar with an editable query field over an animated results
 * card that lists places from a PlaceResultAdapter. Taps on the top bar or focus on the empty
 * field open the search, typing is forwarded to an OnQueryTextListener, and picking a result
 * closes the search and passes the Place to a ButtonListener. Open or closed is tracked in
 * mIsSearchOpen, and text watching only forwards typing while it is true. Text written by the
 * widget itself is tagged "from program" for the duration of setText so that the watcher ignores
 * it.
 */
package com.dranetec.lib.internal.consumer.view.SelectExpectedPlace;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.speech.RecognizerIntent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranetec.lib.R;
import com.dranetec.lib.internal.common.util.HTTextUtils;
import com.dranetec.lib.internal.common.util.Utils;
import com.dranetec.lib.internal.consumer.utils.AnimationUtils;
import com.dranetec.lib.internal.consumer.view.RippleView;
import com.dranetec.lib.models.Place;

import java.util.List;

public class SelectExpectedPlaceView extends FrameLayout {

    /**
     * Receives query text; onQueryTextSubmit returning true stops onSubmitQuery from clearing the
     * field and dismissing suggestions.
     */
    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    /**
     * Told when the search panel opens or closes and when the edit-destination control is tapped.
     */
    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();

        void onEditSearchViewClicked();
    }

    /**
     * Receives clicks forwarded from the empty button, the back key, result rows, and the
     * adapter's my-location and choose-on-map rows.
     */
    public interface ButtonListener {
        void OnEmptyButtonClicked();

        void OnBackButtonClicked();

        void onItemClicked(Place place);

        void onMyLocationClicked(boolean myLocation);

        void onChooseOnMapClicked();
    }

    private static final String TAG = "SearchView";
    public TextView expectedPlaceName;
    public TextView expectedPlaceAddress;
    public LinearLayout addressLayout;
    public LinearLayout pathLayout;

    public FrameLayout mSearchLayout;
    public RelativeLayout mSearchTopBar;
    public RelativeLayout mResultLayout;
    public EditText mSearchSrcEditTextView;

    public TextView destinationText;
    public RecyclerView mRecyclerView;
    public RippleView editDestination;
    public ImageView mEmptyBtn;
    public CardView suggestionsRecyclerViewLayout;
    public ProgressBar mProgressBar;
    private PlaceResultAdapter adapter;
    public CharSequence mUserQuery;

    public CharSequence mOldQueryText;
    private boolean mClearingFocus;
    private boolean mIsSearchOpen = false;

    public OnQueryTextListener mOnQueryChangeListener;
    public SearchViewListener mSearchViewListener;
    public ButtonListener mButtonListener;
    public View mTintView;
    public Context mContext;
    public CardView searchEditParent;

    /**
     * Shared by the edit text, the empty button and the tint view, so it branches on which view
     * was clicked.
     */
    private final View.OnClickListener mOnClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The empty button clears the field and the results, then calls showSuggestions so the
            // card is refilled from history before the listener hears about it.
            if (v == mEmptyBtn) {
                mSearchSrcEditTextView.setText("");
                adapter.swapData(null);
                showSuggestions();
                if (mButtonListener != null) {
                    mButtonListener.OnEmptyButtonClicked();
                }
            } else if (v == mSearchSrcEditTextView) {
                showSuggestions();
            }
        }
    };

    /**
     * Opens the search; existing text is selected so the next keystroke replaces it, and the empty
     * button is shown so it can be cleared.
     */
    private View.OnClickListener mSearchTopBarListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            showSearch();
            if (mSearchSrcEditTextView.length() > 0) {
                mSearchSrcEditTextView.selectAll();
                mEmptyBtn.setVisibility(VISIBLE);
            }
            showSuggestions();
        }
    };

    private View.OnClickListener mEditDestinationListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mSearchViewListener != null) {
                mSearchViewListener.onEditSearchViewClicked();
            }
        }
    };

    /**
     * Holds the query and open flag for parcelling; the flag is written as 1 or 0 and any other
     * value reads back as closed.
     */
    private static class SavedState extends BaseSavedState {

        String query;
        boolean isSearchOpen;

        private SavedState(Parcel source) {
            super(source);
            query = source.readString();
            isSearchOpen = source.readInt() == 1;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeString(query);
            dest.writeInt(isSearchOpen ? 1 : 0);
        }

        public static final Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

    public SavedState mSavedState;

    public SelectExpectedPlaceView(Context context) {
        this(context, null);
    }

    public SelectExpectedPlaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Inflates the layout into this view before initiateView, since every findViewById there
     * depends on it.
     */
    public SelectExpectedPlaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        this.mContext = context;
        LayoutInflater.from(mContext).inflate(R.layout.select_expected_place_view, this, true);
        initiateView();
    }

    /**
     * Looks up the child views, wires the click, key, text and focus listeners, and sets up the
     * results list. It must run before any public method, because they all use the fields assigned
     * here.
     */
    private void initiateView() {

        mSearchLayout = (FrameLayout) findViewById(R.id.search_layout);
        searchEditParent = (CardView) findViewById(R.id.search_edit_parent);
        mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

        mSearchTopBar = (RelativeLayout) mSearchLayout.findViewById(R.id.search_top_bar);
        mResultLayout = (RelativeLayout) mSearchLayout.findViewById(R.id.result_layout);
        mRecyclerView = (RecyclerView) mSearchLayout.findViewById(R.id.suggestion_recycler_view);
        suggestionsRecyclerViewLayout = (CardView) mSearchLayout.findViewById(R.id.suggestion_recycler_view_layout);
        mSearchSrcEditTextView = (EditText) mSearchLayout.findViewById(R.id.search_edit_text);
        destinationText = (TextView) mSearchLayout.findViewById(R.id.destination_text);
        expectedPlaceName = (TextView) mSearchLayout.findViewById(R.id.expected_place_name);
        expectedPlaceAddress = (TextView) mSearchLayout.findViewById(R.id.expected_place_address);
        addressLayout = (LinearLayout) mSearchLayout.findViewById(R.id.address_layout);
        pathLayout = (LinearLayout) mSearchLayout.findViewById(R.id.path_layout);

        mEmptyBtn = (ImageView) mSearchLayout.findViewById(R.id.empty_button);
        editDestination = (RippleView) mSearchLayout.findViewById(R.id.edit_destination);
        mTintView = mSearchLayout.findViewById(R.id.transparent_view);

        mSearchSrcEditTextView.setOnClickListener(mOnClickListener);
        mEmptyBtn.setOnClickListener(mOnClickListener);
        mTintView.setOnClickListener(mOnClickListener);
        initSearchView();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is turned off so the list inside the card does not pass its scrolling
        // to a scrolling parent.
        mRecyclerView.setNestedScrollingEnabled(false);
        mRecyclerView.stopNestedScroll();

        // The results card starts hidden and is shown by showSuggestions or setSuggestions.
        suggestionsRecyclerViewLayout.setVisibility(GONE);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(getContext()));

        adapter = new PlaceResultAdapter();
        mRecyclerView.setAdapter(adapter);

        adapter.setItemClickListener(new PlaceResultAdapter.ItemClickListener() {
            @Override
            public void onItemClicked(Place item) {
                // Closing first dismisses the results and focus, so the text written next lands
                // while the search is closed.
                closeSearch();
                if (mOnQueryChangeListener != null) {
                    mEmptyBtn.setVisibility(VISIBLE);
                    // The tag makes the TextWatcher skip this non-empty text, so choosing a result
                    // does not start a new query; a place with an empty name falls back to its
                    // display string.
                    mSearchSrcEditTextView.setTag("from program");
                    mSearchSrcEditTextView.setSingleLine(true);
                    if (HTTextUtils.isEmpty(item.getName())) {
                        mSearchSrcEditTextView.setText(item.getDisplayString());
                    } else {
                        mSearchSrcEditTextView.setText(item.getName());
                    }
                    mSearchSrcEditTextView.setTag(null);

                }
                if (mButtonListener != null) {
                    mButtonListener.onItemClicked(item);
                }
            }

            @Override
            public void onMyLocationClicked() {
                if (mButtonListener != null) {
                    mButtonListener.onMyLocationClicked(true);
                }
            }

            @Override
            public void onChooseOnMapClicked() {
                if (mButtonListener != null) {
                    mButtonListener.onChooseOnMapClicked();
                }
            }
        });

        setSearchTopBarListener();

        setEditDestinationOnClickListener();

        mSearchSrcEditTextView.setFocusableInTouchMode(true);
        // Catches the back key on its down event while the search is open, tells the listener,
        // closes the search and consumes the event. Other keys, or back with the search closed,
        // return false and get normal handling.
        mSearchSrcEditTextView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean handled;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK && isSearchOpen()) {
                    if (mButtonListener != null) {
                        mButtonListener.OnBackButtonClicked();
                    }
                    closeSearch();
                    adapter.notifyDataSetChanged();
                    handled = true;
                } else {
                    handled = false;
                }
                return handled;
            }
        });
    }

    private void setEditDestinationOnClickListener() {
        editDestination.setOnClickListener(mEditDestinationListener);
    }

    public void setSearchTopBarListener() {
        mSearchTopBar.setOnClickListener(mSearchTopBarListener);
    }

    /**
     * Toggles the search card between full width and a wide left inset. Expanding sets every
     * margin to margin_base when the converted left margin is above it. Collapsing sets the left
     * margin to eight times margin_base when the converted value is at most that; for a
     * margin_base of 8 px the left margin becomes 64 px.
     */
    public void expandParentSearchEditView(boolean expand) {
        ViewGroup.MarginLayoutParams layoutParams = (MarginLayoutParams) searchEditParent.getLayoutParams();
        int baseMargin = getResources().getDimensionPixelSize(R.dimen.margin_base);
        if (expand && Utils.convertPixelsToDp(layoutParams.leftMargin, mContext) > baseMargin) {
            layoutParams.setMargins(baseMargin, baseMargin, baseMargin, baseMargin);
            searchEditParent.requestLayout();
        } else if (!expand && Utils.convertPixelsToDp(layoutParams.leftMargin, mContext) <= baseMargin * 8) {
            layoutParams.setMargins(baseMargin * 8, baseMargin, baseMargin, baseMargin);
            searchEditParent.requestLayout();
        }
    }

    /**
     * Opens the search the same way a user tap on the top bar does, through mSearchTopBarListener.
     */
    public void openPlaceSelectorView() {
        mSearchTopBar.performClick();
    }

    private void initSearchView() {
        // Any editor action shows the progress bar and reruns onTextChanged with the current text,
        // returning true to consume it. onTextChanged only notifies the listener when the text
        // differs from the last text sent or is empty: if "park" was already sent, pressing the
        // action key sends nothing new.
        mSearchSrcEditTextView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                showProgress();
                onTextChanged(mSearchSrcEditTextView.getText());
                return true;
            }
        });
        mSearchSrcEditTextView.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // don't care
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text set from code carries a tag and is ignored unless it is empty
                if (mSearchSrcEditTextView.getTag() == null || HTTextUtils.isEmpty(s)) {
                    SelectExpectedPlaceView.this.mUserQuery = s;
                    if (isSearchOpen()) {
                        SelectExpectedPlaceView.this.onTextChanged(s);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                //don't care
            }
        });

        // Gaining focus with an empty field opens the search with animation and shows suggestions;
        // a field that already has text is opened by the top bar listener instead.
        mSearchSrcEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus && mSearchSrcEditTextView.length() == 0) {
                    showSearch(true);
                    showSuggestions();
                }
            }
        });

    }

    /**
     * Updates mUserQuery and the empty button from the field's current text, then notifies the
     * listener when newText differs from mOldQueryText or is empty. Recording mOldQueryText
     * afterwards is what suppresses repeats: "ca" followed by "ca" gives one callback, while
     * repeated empty text always calls back.
     */
    private void onTextChanged(CharSequence newText) {
        CharSequence text = mSearchSrcEditTextView.getText();
        mUserQuery = text;
        boolean hasText = !HTTextUtils.isEmpty(text);
        if (hasText) {
            mEmptyBtn.setVisibility(VISIBLE);
        } else {
            mEmptyBtn.setVisibility(GONE);
        }


        if (mOnQueryChangeListener != null && (!HTTextUtils.equals(newText, mOldQueryText) || HTTextUtils.isEmpty(newText))) {
            mOnQueryChangeListener.onQueryTextChange(newText.toString());
        }
        mOldQueryText = newText.toString();
    }

    /**
     * Blank or whitespace-only text is ignored. If no listener is set, or it returns false, the
     * suggestions are dismissed and the field is cleared. Clearing with no tag reaches the watcher
     * as empty text, which resets the query while the search is open.
     */
    private void onSubmitQuery() {
        CharSequence query = mSearchSrcEditTextView.getText();
        if (query != null && HTTextUtils.getTrimmedLength(query) > 0) {
            if (mOnQueryChangeListener == null || !mOnQueryChangeListener.onQueryTextSubmit(query.toString())) {
                dismissSuggestions();
                mSearchSrcEditTextView.setText(null);
            }
        }
    }

    /**
     * Returns true in the layout editor; otherwise true only when at least one activity resolves
     * the speech recognition intent.
     */
    private boolean isVoiceAvailable() {
        boolean available = true;
        if (!isInEditMode()) {
            PackageManager packageManager = getContext().getPackageManager();
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            List<ResolveInfo> infos = packageManager.queryIntentActivities(intent, 0);
            if (infos.size() == 0) {
                available = false;
            }
        }
        return available;
    }

    /**
     * Uses the view's window token, so it only hides a keyboard opened for this view's window.
     */
    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Focus is requested first, since the input method shows the keyboard for the focused view.
     */
    public void showKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, 0);
    }

    /**
     * Applies the background to the top bar, not to this view; setBackgroundDrawable covers API
     * levels below 16.
     */
    @Override
    public void setBackground(Drawable background) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mSearchTopBar.setBackground(background);
        } else {
            mSearchTopBar.setBackgroundDrawable(background);
        }
    }

    @Override
    public void setBackgroundColor(int color) {
        mSearchTopBar.setBackgroundColor(color);
    }

    public void setTextColor(int color) {
        mSearchSrcEditTextView.setTextColor(color);
    }

    public void setCloseIcon(Drawable drawable) {
        mEmptyBtn.setImageDrawable(drawable);
    }

    /**
     * Sets the field text under the "from program" tag, so non-empty text does not reach
     * onTextChanged or the query listener.
     */
    public void setDestinationText(String destinationName) {
        mSearchSrcEditTextView.setTag("from program");
        mSearchSrcEditTextView.setSingleLine(true);
        mSearchSrcEditTextView.setText(destinationName);
        mSearchSrcEditTextView.setTag(null);
    }

    /**
     * When the adapter holds two items or fewer, its contents are replaced by
     * PlaceResultHelper.getHistory(5) through setSuggestions; the card and tint are then shown
     * either way.
     */
    public void showSuggestions() {
        if (adapter != null) {
            if (adapter.getItemCount() <= 2) {
                setSuggestions(PlaceResultHelper.getHistory(5));
            }
            suggestionsRecyclerViewLayout.setVisibility(VISIBLE);
        }
        mTintView.setVisibility(VISIBLE);
    }

    /**
     * Non-empty data fills the adapter, opens the search if closed and hides the path layout. Null
     * or empty data leaves the adapter unchanged and shows the path layout instead.
     */
    public void setSuggestions(List<PlaceResult> data) {
        if (data != null && data.size() > 0) {
            mResultLayout.setVisibility(VISIBLE);
            suggestionsRecyclerViewLayout.setVisibility(VISIBLE);
            mTintView.setVisibility(VISIBLE);
            adapter.swapData(data);
            adapter.notifyDataSetChanged();
            showSearch();
            pathLayout.setVisibility(GONE);
        } else {
            pathLayout.setVisibility(VISIBLE);
            mTintView.setVisibility(VISIBLE);
        }
    }

    /**
     * Shrinks the results layout from its measured height to zero, hides it on the last frame and
     * hides the tint when the animation ends. The adapter is cleared at once, not when the
     * animation finishes.
     */
    public void dismissSuggestions() {

        final int initialHeight = mResultLayout.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    mResultLayout.setVisibility(View.GONE);
                } else {
                    // Height falls linearly with time: from 600 px, at interpolatedTime 0.5 it is
                    // 300 px.
                    mResultLayout.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    mResultLayout.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 2dp/ms
        int animationDuration = (int) (initialHeight / (mResultLayout.getContext().getResources().getDisplayMetrics().density * 2));
        // At 2 dp per millisecond, a 600 px layout on a density 3 screen is 200 dp and takes 100
        // ms; a zero height gives a zero duration.
        a.setDuration(animationDuration);
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTintView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        mResultLayout.startAnimation(a);
        adapter.swapData(null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Text set here carries no tag, so the watcher handles it like typing. The cursor moves to the
     * end, and a submit is only attempted for non-empty text.
     */
    public void setQuery(CharSequence query, boolean submit) {
        mSearchSrcEditTextView.setText(query);
        mSearchSrcEditTextView.setSingleLine(true);
        if (query != null) {
            mSearchSrcEditTextView.setSelection(mSearchSrcEditTextView.length());
            mUserQuery = query;
        }
        if (submit && !HTTextUtils.isEmpty(query)) {
            onSubmitQuery();
        }
    }

    public boolean isSearchOpen() {
        return this.mIsSearchOpen;
    }

    public void showSearch() {
        showSearch(true);
    }

    /**
     * Runs only when closed; when already open it just shows the tint. Without animation the
     * keyboard and panel are shown at once and the listener is called directly.
     */
    public void showSearch(boolean animate) {
        mTintView.setVisibility(VISIBLE);
        if (!isSearchOpen()) {
            // Marked open right away, before the focus listener runs and even while the expand
            // animation is still running.
            this.mIsSearchOpen = true;
            editDestination.setVisibility(GONE);
            mSearchSrcEditTextView.requestFocus();
            // Swaps the address and destination labels for the edit field; closeSearch reverses
            // these same three views.
            AnimationUtils.collapse(addressLayout);
            AnimationUtils.expand(mSearchSrcEditTextView);
            AnimationUtils.collapse(destinationText);
            if (animate) {
                setVisibleWithAnimation();
            } else {
                showKeyboard(mSearchSrcEditTextView);
                mSearchLayout.setVisibility(View.VISIBLE);
                if (mSearchViewListener != null) {
                    mSearchViewListener.onSearchViewShown();
                    mTintView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Grows the results layout from 1 px to its natural height, then switches to MATCH_PARENT on
     * the last frame. The keyboard only appears once the animation has ended.
     */
    private void setVisibleWithAnimation() {
        mSearchLayout.setVisibility(View.VISIBLE);
        mSearchTopBar.setVisibility(View.VISIBLE);
        mTintView.setVisibility(View.VISIBLE);

        // Measuring at the parent's exact width with unbounded height gives the wrapped height the
        // animation grows towards.
        mResultLayout.measure(MeasureSpec.makeMeasureSpec(((View) mResultLayout.getParent()).getWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        final int targetHeight = mResultLayout.getMeasuredHeight();
        mResultLayout.getLayoutParams().height = 1;
        mResultLayout.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                mResultLayout.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.MATCH_PARENT
                        : (int) (targetHeight * interpolatedTime);
                mResultLayout.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        int animationDuration = (int) (targetHeight / mResultLayout.getContext().getResources().getDisplayMetrics().density);
        // At 1 dp per millisecond, a 600 px target on a density 3 screen is 200 dp and animates
        // over 200 ms.
        a.setDuration(animationDuration);
        mResultLayout.startAnimation(a);
        // The shown callback fires as the animation starts, before the keyboard appears.
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewShown();
        }
        a.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                showKeyboard(mSearchSrcEditTextView);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    /**
     * Drops focus and the keyboard, swaps the labels back, dismisses the results and stops the
     * progress bar, then marks the search closed before notifying the listener. The empty button
     * ends hidden whatever the field contains, even though hideProgress makes it visible.
     */
    public void closeSearch() {
        clearFocus();
        AnimationUtils.collapse(mSearchSrcEditTextView);
        AnimationUtils.expand(addressLayout);
        AnimationUtils.expand(destinationText);
        dismissSuggestions();
        hideProgress();
        if (mSearchSrcEditTextView.length() <= 0) {
            mEmptyBtn.setVisibility(GONE);
        }
        this.mIsSearchOpen = false;
        if (mSearchViewListener != null) {
            mSearchViewListener.onSearchViewClosed();
        }
        editDestination.setVisibility(VISIBLE);
        mEmptyBtn.setVisibility(GONE);
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        mOnQueryChangeListener = listener;
    }

    public void setButtonListener(ButtonListener listener) {
        mButtonListener = listener;
    }

    public void setSearchViewListener(SearchViewListener listener) {
        mSearchViewListener = listener;
    }

    /**
     * Focus requests are passed to the edit text, but are refused while clearFocus runs, so focus
     * is not handed straight back to the field as it is cleared.
     */
    @Override
    public boolean requestFocus(int direction, Rect previouslyFocusedRect) {
        return !mClearingFocus && isFocusable() && mSearchSrcEditTextView.requestFocus(direction, previouslyFocusedRect);
    }

    /**
     * mClearingFocus is set around the whole sequence, so the requestFocus override turns down any
     * request made while the keyboard is hidden and focus is cleared.
     */
    @Override
    public void clearFocus() {
        mClearingFocus = true;
        hideKeyboard(this);
        super.clearFocus();
        mSearchSrcEditTextView.clearFocus();
        mClearingFocus = false;
    }

    /**
     * Hides the empty button and fades the progress bar in from transparent to opaque.
     */
    public void showProgress() {
        mEmptyBtn.setVisibility(GONE);
        mProgressBar.setVisibility(VISIBLE);
        ObjectAnimator progressAnim = ObjectAnimator.ofFloat(mProgressBar, "alpha", 0, 1);
        progressAnim.start();

    }

    /**
     * Shows the empty button again, fading it in from transparent, and hides the progress bar.
     */
    public void hideProgress() {
        mEmptyBtn.setVisibility(VISIBLE);
        mProgressBar.setVisibility(GONE);
        ObjectAnimator exitAnim = ObjectAnimator.ofFloat(mEmptyBtn, "alpha", 0, 1);
        exitAnim.start();
    }
}
