package com.ixravio.careaware.dialer.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.ixravio.careaware.dialer.R;
import com.ixravio.careaware.dialer.application.ConnectApplication;
import com.ixravio.careaware.dialer.utils.CLog;
import com.ixravio.careaware.dialer.utils.CommonUtils;
import com.ixravio.ion.log.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Custom view providing an accept/reject slider for accepting or rejecting incoming calls.
 */
public class CallAcceptRejectLayout extends FrameLayout {

    private static final String TAG = "CallAcceptRejectLayout";

    /**
     * Button dragged to answer the call
     */
    @BindView(R.id.answer_call)
    ImageButton callAcceptButton;

    /**
     * Button dragged to decline the call
     */
    @BindView(R.id.decline_call)
    ImageButton callRejectButton;

    /**
     * Button whose tint, alpha and rotation follow the button being dragged
     * Hidden again when the drag is released
     */
    @BindView(R.id.placeholder_button)
    ImageButton callPlaceholderButton;

    @BindView(R.id.chevron_right_bar)
    LinearLayout chevronRightRow;

    @BindView(R.id.chevron_left_bar)
    LinearLayout chevronLeftRow;

    @BindView(R.id.chevron_right_1)
    ImageView chevronRight1;

    @BindView(R.id.chevron_right_2)
    ImageView chevronRight2;

    @BindView(R.id.chevron_right_3)
    ImageView chevronRight3;

    @BindView(R.id.chevron_left_1)
    ImageView chevronLeft1;

    @BindView(R.id.chevron_left_2)
    ImageView chevronLeft2;

    @BindView(R.id.chevron_left_3)
    ImageView chevronLeft3;

    @BindView(R.id.slide_bar)
    RelativeLayout slideLayout;

    private List<ImageView> chevrons;

    private AnimatorSet showHideAnimatorSet;

    private SwipeListener swipeListener;

    /**
     * True from onAnimationStart until the loop ends or is cancelled; guards
     * startAnimatingChevrons.
     */
    private boolean isAnimating;

    /**
     * Set once a swipe completes; both touch listeners then ignore input until resetSwipeOptions
     * clears it.
     */
    private boolean hasResponded = false;

    /**
     * Offsets from the finger's raw x, shared by both touch listeners and recaptured on each
     * ACTION_DOWN.
     */
    private float dX = 0;
    private float dXChevronRightRow = 0;
    private float dXChevronLeftRow = 0;
    private float dXOtherOption = 0;

    /**
     * Field initializers run after the FrameLayout constructor but before initView, so
     * getResources() is usable here; each value is read once per instance.
     */
    private final Context context = ConnectApplication.getInstance().getApplicationContext();
    private final float alphaDifference = CommonUtils.getFloatResourceValue(context, R.dimen.slide_to_answer_chevron_alpha_difference);
    private final float endIconRotation = getResources().getInteger(R.integer.slide_to_answer_end_call_icon_angle);
    private final float initialAlphaOthers = CommonUtils.getFloatResourceValue(context, R.dimen.slide_to_answer_initial_alpha_others);
    private final float padding = getResources().getDimensionPixelSize(R.dimen.slide_to_answer_button_padding);
    private final float paddingChevrons = getResources().getDimensionPixelSize(R.dimen.slide_to_answer_chevron_padding);
    private final int snapbackDuration = getResources().getInteger(R.integer.slide_to_answer_snap_back_animation_duration);

    public CallAcceptRejectLayout(Context context) {
        super(context);
        initView(context);
    }

    public CallAcceptRejectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private boolean isSecondaryCall = false;

    private void initView(Context context) {
        CLog.d(TAG, "initView()");
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (layoutInflater != null) {
            // Attached to this view so that ButterKnife.bind(this) below finds the children under
            // it.
            layoutInflater.inflate(R.layout.call_accept_reject_slide_view, this, true);
        } else {
            CLog.e(TAG, "Layout inflater is null, call accept and reject slide view will not be shown on screen.");
        }
        // Needs the inflated children; the bound fields are used right after.
        ButterKnife.bind(this);
        // FrameLayout skips its own drawing by default; this turns it on for the invalidate()
        // calls in the touch handlers.
        setWillNotDraw(false);

        callAcceptButton.setOnTouchListener(acceptOnTouchListener);
        callRejectButton.setOnTouchListener(rejectOnTouchListener);

        // Order matters: setUpChevronAnimation pairs index i with index size-1-i, so this order
        // gives the pairs (right1, left1), (right2, left2) and (right3, left3).
        chevrons = new ArrayList<>(6);
        chevrons.add(0, chevronRight1);
        chevrons.add(1, chevronRight2);
        chevrons.add(2, chevronRight3);
        chevrons.add(3, chevronLeft3);
        chevrons.add(4, chevronLeft2);
        chevrons.add(5, chevronLeft1);

        // Reset swipe options whenever the view is laid out at a new width, which moves the
        // resting places. A relayout at the same width leaves a drag, a completed swipe and the
        // chevron loop alone; a running loop is started again after the reset.
        addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            if (right - left != oldRight - oldLeft) {
                boolean wasAnimating = isAnimating;
                resetSwipeOptions();
                if (wasAnimating) {
                    startAnimatingChevrons();
                }
            }
        });
    }

    private OnTouchListener rejectOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (hasResponded) {
                return false;
            }

            // farLeftX is where a dragged button sits centred in this view. The division is on
            // ints, so a remainder is dropped: (1081 - 200) / 2 = 440.
            float farLeftX = (getWidth() -  view.getWidth()) / 2;
            float farRightX = getWidth() - padding - view.getWidth();

            float farRightRowX = view.getWidth() + padding + paddingChevrons; // Start from the right of the button + padding
            float farLeftRowX = farRightX - paddingChevrons - chevronLeftRow.getWidth(); // Start from the left of the button - padding

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Captured on down so that each move shifts the views by the finger's travel
                    // without a jump.
                    dX = view.getX() - event.getRawX();
                    dXChevronRightRow = chevronRightRow.getX() - event.getRawX();
                    dXChevronLeftRow = chevronLeftRow.getX() - event.getRawX();
                    dXOtherOption = callAcceptButton.getX() - event.getRawX();
                    setColorsForButton(callRejectButton,false);
                    adjustAlphaForRemainingViews(initialAlphaOthers, callAcceptButton);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The reject button moves only between the centre (farLeftX) and its resting
                    // spot (farRightX).
                    float rejectXPosition = Math.min(Math.max(event.getRawX() + dX, farLeftX), farRightX);
                    float chevronRightXPosition = event.getRawX() + dXChevronRightRow;
                    float chevronLeftXPosition = event.getRawX() + dXChevronLeftRow;
                    float acceptXPosition = event.getRawX() + dXOtherOption;

                    // The other views track the finger only while the left chevron row stays at
                    // least padding to the left of the reject button.
                    if (rejectXPosition <= farRightX && chevronLeftXPosition <= rejectXPosition - padding) {
                        adjustXForRemainingViews(callAcceptButton, chevronRightXPosition, chevronLeftXPosition, acceptXPosition, 0);
                    }

                    // Calculate alpha of all views starting with the leftmost option (call accept) when call reject button is dragged
                    float alpha = calculateAlpha(rejectXPosition, farLeftX, farRightX);
                    // alpha is 1 at the centre and 0 at rest. With initialAlphaOthers 0.5 and
                    // alphaDifference 0.1, alphaLeft is 0.4 at rest and drops to 0 (clamped below)
                    // once alpha reaches 0.4.
                    float alphaLeft = initialAlphaOthers - alpha - alphaDifference;

                    // Duration 0 so the button follows the finger with no lag.
                    view.animate()
                            .x(rejectXPosition)
                            .setDuration(0)
                            .start();

                    // Transition placeholder button when moving the call reject button closer to the center
                    adjustAttributesOfPlaceHolderButton(R.color.slide_to_answer_reject_btn_color, alpha, true);

                    // Lessen the opacity of call accept option if moving the call reject button closer to the center
                    adjustAlphaForRemainingViews(alphaLeft < 0 ? 0f : alphaLeft, callAcceptButton);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Read from the view, not the event, because the move handling clamped it; a
                    // drag to the centre ends exactly at farLeftX. A cancelled drag never declines:
                    // it is released as if at rest, so the button snaps back.
                    float finalPosition = event.getActionMasked() == MotionEvent.ACTION_UP ? view.getX() : farRightX;
                    resetAlphaForAllButtons();
                    // Released away from the centre, the button goes back to a white background;
                    // at the centre it keeps its dragged colours.
                    setColorsForButton(callRejectButton, finalPosition != farLeftX);
                    // swipeListener must be set before a swipe completes; it is called here
                    // without a null check.
                    if (finalPosition <= farLeftX) {
                        view.performClick();
                        hasResponded = true;
                        stopAnimatingChevrons();
                        swipeListener.onActionPerformed(SwipeListener.SwipeAction.ACTION_LEFT_TO_END);
                    } else {
                        // Snap back: the dragged button, both chevron rows and the accept button
                        // return to their resting x over snapbackDuration.
                        view.animate()
                                .x(farRightX)
                                .setDuration(snapbackDuration)
                                .start();
                        adjustAlphaForRemainingViews(1f, callAcceptButton);
                        adjustXForRemainingViews(callAcceptButton, farRightRowX, farLeftRowX, padding, snapbackDuration);
                    }
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }
    };

    private OnTouchListener acceptOnTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (hasResponded) {
                return false;
            }

            float farLeftX = (getWidth() -  view.getWidth()) / 2;
            float farRightX = getWidth() - padding - view.getWidth();

            float farRightRowX = view.getWidth() + padding + paddingChevrons; // Start from the right of the button + padding
            float farLeftRowX = farRightX - paddingChevrons - chevronLeftRow.getWidth(); // Start from the left of the button - padding

            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dX = view.getX() - event.getRawX();
                    dXChevronRightRow = chevronRightRow.getX() - event.getRawX();
                    dXChevronLeftRow = chevronLeftRow.getX() - event.getRawX();
                    dXOtherOption = callRejectButton.getX() - event.getRawX();
                    setColorsForButton(callAcceptButton,false);
                    adjustAlphaForRemainingViews(initialAlphaOthers, callRejectButton);
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Clamped to [padding, farLeftX]. The outer max lets padding win if the view
                    // is too narrow for that range to exist.
                    float acceptXPosition = Math.max(Math.min(event.getRawX() + dX, farLeftX), padding);
                    
                    // Calculate alpha of all views starting with the rightmost option  (call reject) when call accept button is dragged
                    float alphaRight = calculateAlpha(acceptXPosition, padding, farLeftX);

                    // Slide the other views along only while the accept button is within its bounds
                    if (acceptXPosition >= padding) {
                        float chevronRightXPosition = event.getRawX() + dXChevronRightRow;
                        float chevronLeftXPosition = event.getRawX() + dXChevronLeftRow;
                        float rejectXPosition = event.getRawX() + dXOtherOption;

                        // Other views follow only while the right chevron row stays right of the
                        // accept button's width.
                        if (chevronRightXPosition >= view.getWidth()) {
                            adjustXForRemainingViews(callRejectButton, chevronRightXPosition, chevronLeftXPosition, rejectXPosition, 0);
                        }
                    }

                    // With initialAlphaOthers 0.5 and alphaDifference 0.1, alphaLeft is 0.4 at
                    // rest (alphaRight 1) and reaches 0 once alphaRight drops to 0.6.
                    float alphaLeft = alphaRight - initialAlphaOthers - alphaDifference;

                    view.animate()
                            .x(acceptXPosition)
                            .setDuration(0)
                            .start();

                    // Transition placeholder button when moving the call accept button closer to the center
                    adjustAttributesOfPlaceHolderButton(R.color.slide_to_answer_accept_btn_color, 1  - alphaRight, false);

                    // Lessen the opacity of call reject option when moving the call accept button closer to the center
                    adjustAlphaForRemainingViews(alphaLeft < 0 ? 0f : alphaLeft, callRejectButton);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled drag never answers: it is released as if at rest, so the button
                    // snaps back.
                    float finalPosition = event.getActionMasked() == MotionEvent.ACTION_UP ? view.getX() : padding;
                    resetAlphaForAllButtons();
                    setColorsForButton(callAcceptButton, finalPosition != farLeftX);
                    // The clamp keeps x from passing farLeftX, so this fires only when the button
                    // ends at the centre.
                    if (finalPosition >= farLeftX) {
                        view.performClick();
                        hasResponded = true;
                        stopAnimatingChevrons();
                        swipeListener.onActionPerformed(SwipeListener.SwipeAction.ACTION_RIGHT_TO_ANSWER);
                    } else {
                        view.animate()
                                .x(padding)
                                .setDuration(snapbackDuration)
                                .start();
                        adjustAlphaForRemainingViews(1f, callRejectButton);
                        // The reject button returns to its resting x, farRightX.
                        adjustXForRemainingViews(callRejectButton, farRightRowX, farLeftRowX, farRightX, snapbackDuration);
                    }
                    break;
                default:
                    return false;
            }
            invalidate();
            return true;
        }
    };

    /**
     * Sets the accept and reject buttons' opacity to 1 and hides the placeholder button, regardless of their previous opacities
     */
    private void resetAlphaForAllButtons() {
        callPlaceholderButton.animate()
                .setDuration(0)
                .alpha(0f)
                .start();
        callAcceptButton.animate()
                .setDuration(0)
                .alpha(1f)
                .start();
        callRejectButton.animate()
                .setDuration(0)
                .alpha(1f)
                .start();
    }

    /**
     * Sets color for buttons based on whether the button is being dragged
     *
     * True: White background with the icon in the button's own color (accept color or reject color).
     * False: The button's own color as background with a white icon
     *
     * @param button Button whose style you wish to change
     * @param released False while dragging the button, true otherwise
     */
    private void setColorsForButton(ImageButton button, boolean released) {
        // Any button other than callAcceptButton gets the reject colours.
        button.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), released ? R.color.white : (button.equals(callAcceptButton) ? R.color.slide_to_answer_accept_btn_color : R.color.slide_to_answer_reject_btn_color)));
        button.setColorFilter(ContextCompat.getColor(getContext(), !released ? R.color.white : (button.equals(callAcceptButton) ? R.color.slide_to_answer_accept_btn_color : R.color.slide_to_answer_reject_btn_color)));
    }

    /**
     * Changes alpha of the chevron rows and the other option's button
     *
     * @param alpha Alpha value to set options to
     * @param button The option not being dragged, whose alpha is also set
     */
    private void adjustAlphaForRemainingViews(float alpha, ImageButton button) {
       chevronRightRow.animate()
               .setDuration(0)
               .alpha(alpha)
               .start();
       chevronLeftRow.animate()
               .setDuration(0)
               .alpha(alpha)
               .start();
       button.animate()
               .setDuration(0)
               .alpha(alpha)
               .start();
    }

    /**
     * Sets X position for right and left chevrons rows and the button those chevrons are dragging towards
     *
     * @param button Button that the two chevrons rows are dragging towards
     * @param chevronRightXPosition X to change the right chevrons row to
     * @param chevronLeftXPosition X to change the left chevrons row to
     * @param buttonXPosition X to change the selected button to
     * @param animateDuration Value of animation duration to use
     */
    private void adjustXForRemainingViews(ImageButton button, float chevronRightXPosition, float chevronLeftXPosition, float buttonXPosition, int animateDuration) {
        chevronRightRow.animate()
                .setDuration(animateDuration)
                .x(chevronRightXPosition)
                .start();
        chevronLeftRow.animate()
                .setDuration(animateDuration)
                .x(chevronLeftXPosition)
                .start();
        button.animate()
                .setDuration(animateDuration)
                .x(buttonXPosition)
                .start();
    }

    /**
     * Changes the background tint, alpha, and rotation of the placeholder button
     *
     * @param bgColorId ID of color of the button you are dragging
     * @param alpha Alpha to set button to
     * @param decline True if you are dragging the decline button, false if you are dragging the accept button
     */
    private void adjustAttributesOfPlaceHolderButton(int bgColorId, float alpha, boolean decline) {
        callPlaceholderButton.setBackgroundTintList(ContextCompat.getColorStateList(getContext(), bgColorId));
        callPlaceholderButton.animate()
                .setDuration(0)
                .alpha(alpha)
                .start();
        // Decline tilts the icon by endIconRotation. Accept sets the rotation back to 0, undoing
        // an earlier decline tilt.
        float rotation = 0;
        if (decline) {
            rotation = endIconRotation;
        }
        callPlaceholderButton.animate()
                .setDuration(0)
                .rotation(rotation)
                .start();
    }

    /**
     * Creates an object animator animating the ALPHA property of the supplied view between the chevron start and end alpha
     *
     * @param view View whose alpha value you wish to animate
     * @param reverse True to animate from the end alpha to the start alpha
     * @return Object animator with new target alpha values
     */
    private ObjectAnimator createAlphaAnimator(View view, boolean reverse) {
        float startAlpha = CommonUtils.getFloatResourceValue(context, R.dimen.slide_to_answer_chevron_start_alpha);
        float endAlpha = CommonUtils.getFloatResourceValue(context, R.dimen.slide_to_answer_chevron_end_alpha);
        // Resources are read on every call; reverse swaps the two alpha values.
        return ObjectAnimator.ofFloat(view, View.ALPHA, reverse ? endAlpha : startAlpha, reverse ? startAlpha: endAlpha);
    }

    /**
     * Creates an animator set configured with linear interpolator and a specific duration
     * @param duration Duration to set for the animation
     * @return AnimatorSet configured with the given duration and a linear interpolator
     */
    private AnimatorSet createAnimatorSet(long duration) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet
                .setDuration(duration)
                .setInterpolator(new LinearInterpolator());
        return animatorSet;
    }

    /**
     * Sets up the chevron animation by pairing the chevrons from both ends of the list inwards, each pair animated together.
     * The first pair runs for numChevrons/2 times the duration, and every following pair for one duration less.
     *
     * @param duration Base duration of the animation
     * @param reverse Whether or not it should be a reverse animation
     * @return List of animator sets for use
     */
    private List<AnimatorSet> setUpChevronAnimation(long duration, boolean reverse) {
        List<AnimatorSet> animationQueue = new ArrayList<>(3);
        // With six chevrons and base duration d, the three sets are given 3d, 2d and d for the
        // pairs at index 0 and 5, 1 and 4, then 2 and 3. An odd count would leave the middle
        // chevron out.
        int multiplier = chevrons.size() / 2;
        int chevronCount = chevrons.size();
        for (int i = 0; i < chevronCount / 2; i++) {
            ObjectAnimator animator1 = createAlphaAnimator(chevrons.get(i), reverse);
            ObjectAnimator animator2 = createAlphaAnimator(chevrons.get(chevronCount - 1 - i), reverse);

            // Each following pair runs for a shorter duration
            AnimatorSet animatorSet = createAnimatorSet(duration * multiplier);
            animatorSet.playTogether(animator1, animator2);

            animationQueue.add(animatorSet);
            multiplier--;
        }

        return animationQueue;
    }

    /**
     * Creates the chevron animation, which first animates the chevrons' alpha forwards, then in reverse
     */
    private void createChevronAnimators() {
        long duration = getResources().getInteger(R.integer.slide_to_answer_chevron_animation_duration);

        // List of animator sets that are played one after another
        List<AnimatorSet> animationQueue = new ArrayList<>();

        // Forward alpha animation
        animationQueue.addAll(setUpChevronAnimation(duration, false));

        // Reverse alpha animation
        animationQueue.addAll(setUpChevronAnimation(duration, true));

        // The outer set plays the forward queue, then the reverse queue, one after another. It has
        // no duration of its own, which would override each pair's.
        showHideAnimatorSet = new AnimatorSet();
        showHideAnimatorSet.playSequentially(animationQueue.toArray(new AnimatorSet[animationQueue.size()]));
        showHideAnimatorSet.addListener(chevronAnimationListener);
    }

    private Animator.AnimatorListener chevronAnimationListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animator) {
            Logger.d(TAG, "onAnimationStart");
            isAnimating = true;
        }

        @Override
        public void onAnimationEnd(Animator animator) {
            Logger.d(TAG, "onAnimationEnd");

            isAnimating = false;

            // This is what makes the loop repeat: an end while showHideAnimatorSet is still set
            // starts it again. Once the field is cleared, the end just drops the listeners.
            if (showHideAnimatorSet != null) {
                showHideAnimatorSet.start();
            } else {
                animator.removeAllListeners();
            }
        }

        @Override
        public void onAnimationCancel(Animator animator) {
            Logger.d(TAG, "onAnimationCancel");
            isAnimating = false;
            animator.removeAllListeners();
        }

        @Override
        public void onAnimationRepeat(Animator animator) {
            Logger.d(TAG, "onAnimationRepeat");
        }
    };

    /**
     * Starts the chevron animation if it is not already running
     *
     * Once completed, the animation restarts from the beginning until it is stopped
     */
    public void startAnimatingChevrons() {
        // isAnimating blocks a second start while the loop runs. Each start builds new animators
        // and replaces showHideAnimatorSet.
        if (!isAnimating) {
            createChevronAnimators();
            showHideAnimatorSet.start();
        }
    }

    /**
     * Stops the showHideAnimatorSet by cancelling all animations that are part of it and removes
     * all listeners
     */
    public void stopAnimatingChevrons() {
        // Cleared first so startAnimatingChevrons can run again even if no cancel callback
        // arrives. Nulling the field is what keeps onAnimationEnd from restarting the loop.
        isAnimating = false;
        if (showHideAnimatorSet != null) {
            for (Animator animator : showHideAnimatorSet.getChildAnimations()) {
                animator.cancel();
            }
            showHideAnimatorSet.cancel();
            showHideAnimatorSet.removeAllListeners();
            showHideAnimatorSet = null;
        }
    }

    public void setIsSecondaryCall(boolean secondaryCall) {
        isSecondaryCall = secondaryCall;
    }

    public void setSwipeListener(SwipeListener listener) {
        CLog.d(TAG, "setSwipeListener(): " + listener);
        swipeListener = listener;
    }

    /**
     * Resets both the reject and accept buttons to their original positions, stops any running chevron animations, and clears the
     * hasResponded flag
     */
    public void resetSwipeOptions() {
        CLog.d(TAG, "resetSwipeOptions()");

        stopAnimatingChevrons();
        hasResponded = false;

        invalidate();

        float farRightX = getWidth() - padding - callAcceptButton.getWidth();

        // This equals farRightRowX in the touch listeners once paddingChevrons is added below.
        float farRightRowX = callAcceptButton.getWidth() + padding;
        float farLeftRowX = farRightX - paddingChevrons - chevronLeftRow.getWidth();

        // Accept rests at x = padding, reject at farRightX. The placeholder's alpha is not changed
        // here.
        callAcceptButton.animate()
                .x(padding)
                .setDuration(0)
                .start();

        adjustAlphaForRemainingViews(1.0f, callRejectButton);
        adjustXForRemainingViews(callRejectButton, farRightRowX + paddingChevrons, farLeftRowX, farRightX, 0);

        setColorsForButton(callRejectButton, true);
        // Both buttons show the released style: a white background with the icon in the button's
        // own colour.
        setColorsForButton(callAcceptButton, true);
    }

    /**
     * @param xPosition Current x position of object
     * @param start X position to begin calculating alpha
     * @param end X position to end alpha calculation
     * @return Alpha based on the current x position of a button
     * 1 at the start position
     * 0 at the end position
     */
    private float calculateAlpha(float xPosition, float start, float end) {
        // For x = 150, start = 100 and end = 300 the result is 1 - 50/200 = 0.75. It is not
        // clamped: x outside [start, end] gives values below 0 or above 1. With start == end the
        // float division gives NaN or infinity rather than an exception.
        return 1 - (xPosition - start) / (end - start);
    }

    /**
     * Defines all interactions a consumer may do when clicking a call answer slide button
     */
    public interface SwipeListener {
        /**
         * Enum declaring all possible actions a slider may do
         */
        enum SwipeAction {
            /**
             * Sent when the reject button reaches the centre.
             */
            ACTION_LEFT_TO_END,
            /**
             * Sent when the accept button reaches the centre.
             */
            ACTION_RIGHT_TO_ANSWER
        }

        /**
         * Listener which provides selected option when triggered
         * @param action Whatever button is selected
         */
        void onActionPerformed(SwipeListener.SwipeAction action);
    }
}
