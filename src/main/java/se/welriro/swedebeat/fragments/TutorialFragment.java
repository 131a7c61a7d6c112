/*
 * A fragment that shows an eight-page tutorial, locked to portrait, in which horizontal flings on
 * the image area step through the pages. The index field is the shared state: nextImage and
 * previousImage clamp it, then showImage uses it to pick the entries of the parallel resource
 * arrays and to update the animations, bottom text, contact link and position circles. The
 * ImageSwitcher factory alternates between two ImageView slots, and onDestroyView detaches their
 * drawables. A click on the bottom area goes to the host through TutorialCallBack, and the contact
 * link opens an email chooser.
 */
package se.welriro.swedebeat.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import se.welriro.swedebeat.MainActivity;
import se.welriro.swedebeat.R;
import se.welriro.swedebeat.views.FontTextView;
import se.welriro.swedebeat.views.PositionCirclesView;

public class TutorialFragment extends BaseFragment {

    private static final String TAG = TutorialFragment.class.getCanonicalName();

    /**
     * Set in either onAttach overload when the host implements TutorialCallBack. Otherwise it
     * stays null and clicks on the bottom area do nothing.
     */
    private TutorialCallBack callBack;
    private ImageSwitcher imageSwitcher;
    private FontTextView titleSwitcher;
    private FontTextView textSwitcher;
    private FontTextView textSwitcherlink;
    private TextView bottomText;
    /**
     * Current page, kept in the range 0 to images.length - 1 by nextImage and previousImage.
     */
    private int index = 0;
    /**
     * Flipped on every makeView call, so the switcher's first child is stored in iv1 and the
     * second in iv2.
     */
    private boolean useFirstImageView = true;
    private PositionCirclesView circlesView;
    private ImageView iv1;
    private ImageView iv2;
    private GestureDetector gestureDetector;

    public static TutorialFragment newInstance() {
        return new TutorialFragment();
    }

    public interface TutorialCallBack {
        void onTutorialClick();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Host set-up only applies when the host is MainActivity: search box off, back navigation
        // off, portrait orientation.
        if(context instanceof MainActivity) {
            MainActivity mA = (MainActivity)context;
            mA.disableSearchBox();
            mA.enableBackNavigation(false);
            mA.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if(context instanceof TutorialCallBack) {
            callBack = (TutorialCallBack)context;
        }
        setHasOptionsMenu(false);
    }

    /**
     * Thresholds used in onFling: distances are in pixels along the MotionEvent axes, and the
     * velocity is in pixels per second as GestureDetector reports it.
     */
    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_MAX_OFF_PATH = 400;
    private static final int SWIPE_THRESHOLD_VELOCITY = 70;

    /**
     * Each of the four arrays has eight entries, one per page, and showImage reads images and
     * bottomTexts at index.
     */
    private final int images[] = new int[] {
        R.drawable.tutorial1, R.drawable.tutorial2, R.drawable.tutorial3,
            R.drawable.tutorial4, R.drawable.tutorial5, R.drawable.tutorial6,
            R.drawable.tutorial7, R.drawable.tutorial8
    };
    private final int titles[] = new int[] {
        R.string.tutorial_title1, R.string.tutorial_title2,
            R.string.tutorial_title3, R.string.tutorial_title4,
            R.string.tutorial_title5, R.string.tutorial_title6,
            R.string.tutorial_title7, R.string.tutorial_title8
    };
    private final int texts[] = new int[] {
        R.string.tutorial_text1, R.string.tutorial_text2,
            R.string.tutorial_text3, R.string.tutorial_text4,
            R.string.tutorial_text5, R.string.tutorial_text6,
            R.string.tutorial_text7, R.string.tutorial_text8
    };
    /**
     * Pages 0 to 6 share the first bottom text and only the last page (index 7) uses the second.
     */
    private final int bottomTexts[] = new int[] {
        R.string.tutorial_bottom1, R.string.tutorial_bottom1,
            R.string.tutorial_bottom1, R.string.tutorial_bottom1,
            R.string.tutorial_bottom1, R.string.tutorial_bottom1,
            R.string.tutorial_bottom1, R.string.tutorial_bottom2
    };

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.fragment_tutorial, container, false);

        imageSwitcher = rl.findViewById(R.id.image_switcher);
        // ViewSwitcher asks its factory for the two views it flips between. Each call first
        // detaches the drawable of the slot it is about to replace, then inflates a fresh
        // ImageView into that slot.
        imageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {
            @Override
            public View makeView() {
                Drawable old;
                ImageView iv;
                if (useFirstImageView) {
                    // When the fragment is not added no view is inflated, and null is returned for
                    // this slot.
                    if (isAdded()) {
                        if (iv1 != null) {
                            old = iv1.getDrawable();
                            iv1.setImageDrawable(null);
                            if (old != null) {
                                boolean isBitmap = old instanceof BitmapDrawable;
                            }
                        }
                        iv1 = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.tutorial_imageview, imageSwitcher, false);
                        iv = iv1;
                    } else {
                        iv = null;
                    }
                } else {
                    if (isAdded()) {
                        if (iv2 != null) {
                            old = iv2.getDrawable();
                            iv2.setImageDrawable(null);
                            if (old != null) {
                                boolean isBitmap = old instanceof BitmapDrawable;
                            }
                        }
                        iv2 = (ImageView) LayoutInflater.from(getActivity()).inflate(R.layout.tutorial_imageview, imageSwitcher, false);
                        iv = iv2;
                    } else {
                        iv = null;
                    }
                }
                useFirstImageView = !useFirstImageView;
                return iv;
            }
        });
        // No in or out animation has been set yet, so the first page appears without a slide;
        // animations are set only in showImage.
        imageSwitcher.setImageResource(images[0]);
        gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
                Log.d(TAG, "Fling: x " + (e1.getX() - e2.getX()) +"; y " + (e1.getY() - e2.getY()) +"; v " + velocityX);
                try {
                    // A vertical drift of more than 400 px means the gesture is not treated as a
                    // swipe. For example, x going from 300 to 180 (difference 120 > 80) with
                    // velocityX -500 (|v| > 70) calls nextImage, and the reverse direction calls
                    // previousImage.
                    if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
                        return false;
                    // right to left swipe
                    if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        nextImage();
                    }  else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                        previousImage();
                    }
                } catch (Exception e) {
                }
                // Returns false even after a page change.
                return false;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return super.onSingleTapConfirmed(e);
            }

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true for the down event makes onTouch report the gesture as consumed,
                // so the switcher keeps sending the following events and the detector can see the
                // fling.
                return true;
            }
        });
        View.OnTouchListener gestureListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        };
        imageSwitcher.setOnTouchListener(gestureListener);

        titleSwitcher = rl.findViewById(R.id.title_switcher);
        textSwitcher = rl.findViewById(R.id.text_switcher);
        textSwitcherlink = rl.findViewById(R.id.text_switcherlink);
        // The link text and the support address both come from string resources.
        textSwitcherlink.setText(getString(R.string.tutorial_contact));
        textSwitcherlink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto: URI limits the chooser to apps that handle mail.
                Intent email = new Intent(Intent.ACTION_SENDTO);
                email.putExtra(Intent.EXTRA_EMAIL, new String[]{getString(R.string.supportemail)});
                email.setData(Uri.parse("mailto:" + getString(R.string.supportemail)));
                startActivity(Intent.createChooser(email, "Choose an Email client :"));
            }
        });

        bottomText = rl.findViewById(R.id.bottom_text);
        // Matches page 0, because showImage does not run until the first swipe.
        bottomText.setText(bottomTexts[0]);
        ViewGroup bottom = rl.findViewById(R.id.bottom_switcher);
        bottom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only notifies the host; the fragment does not remove itself here.
                if(callBack != null) {
                    callBack.onTutorialClick();
                }
            }
        });

        circlesView = rl.findViewById(R.id.circles_view);
        return rl;
    }

    /**
     * Steps forward. On the last page, index 7 becomes 8, is reset to 7, and the method returns
     * with no animation or redraw.
     */
    private void nextImage() {
        index++;
        if (index >= images.length) {
            index = images.length - 1;
            return;
        }
        showImage(true);
    }

    /**
     * Steps back. On page 0, index -1 is reset to 0 and the method returns without changing the
     * view.
     */
    private void previousImage() {
        index--;
        if (index < 0) {
            index = 0;
            return;
        }
        showImage(false);
    }

    private void showImage(final boolean next) {
        // A forward step slides in from the right and out to the left, and a backward step does
        // the opposite. The animations must be set before setImageResource so that this change
        // uses them.
        imageSwitcher.setInAnimation(getActivity(), next ? R.anim.slide_in_right : R.anim.slide_in_left);
        imageSwitcher.setOutAnimation(getActivity(), next ? R.anim.slide_out_left : R.anim.slide_out_right);
        imageSwitcher.setImageResource(images[index]);
        imageSwitcher.setId(index);
        bottomText.setText(bottomTexts[index]);
        // The contact link is shown only on the first page.
        textSwitcherlink.setVisibility(index == 0 ? View.VISIBLE : View.GONE);
        circlesView.setIndex(index);
        // The circles view is told the new position and then redrawn.
        circlesView.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();
        setHasOptionsMenu(false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setHasOptionsMenu(false);
        if(activity instanceof MainActivity) {
            MainActivity mA = (MainActivity)activity;
            mA.enableBackNavigation(false);
        }
        if(activity instanceof TutorialCallBack) {
            callBack = (TutorialCallBack)activity;
        }
    }

    @Override
    public void onDestroyView() {
        // Both ImageViews drop their drawables before the view hierarchy is torn down. This is the
        // same release that makeView does for a slot it replaces.
        Drawable old;
        if (iv1 != null) {
            old = iv1.getDrawable();
            iv1.setImageDrawable(null);
            if (old != null) {
                boolean isBitmap = old instanceof BitmapDrawable;
            }
        }
        if (iv2 != null) {
            old = iv2.getDrawable();
            iv2.setImageDrawable(null);
            if (old != null) {
                boolean isBitmap = old instanceof BitmapDrawable;
            }
        }
        super.onDestroyView();
    }
}
