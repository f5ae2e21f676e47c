/*
 * Shows one onboarding screen as a Fragment: a background image plus buttons placed in a fixed
 * grid of views from the inflated layout. Pages come from Builder, which requires a background and
 * collects buttons, and the private constructor hands both to the fragment. onCreateView inflates
 * the binding and draws the background through setBackgroundImage. It then runs initButtons, which
 * turns each button's two positions into one ImageView, shows it, fills it through setButtonImage
 * and attaches its listener. The binding exists only from onCreateView until onDestroyView, so
 * code that touches it must run in that window.
 */
package de.pelrivo.webapp.library.views.onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import de.pelrivo.webapp.library.databinding.FragmentOnboardingPageBinding;
import de.pelrivo.webapp.library.utils.TextDrawable;
import de.pelrivo.webapp.library.utils.TextDrawableAdvanced;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class OnBoardingPage extends Fragment {
    /**
     * View binding of the inflated layout; non-null only between onCreateView and onDestroyView.
     */
    private FragmentOnboardingPageBinding binding;
    /**
     * Raw list whose elements initButtons casts to OnBoardingButton, so an element of any other
     * type throws ClassCastException there. It is null for a page made with the no-argument
     * constructor.
     */
    private ArrayList buttons;
    /**
     * Stored for subclasses through the protected getter; nothing in this class attaches it to a
     * view.
     */
    private View.OnClickListener closeBtnClickListener;
    /**
     * Non-null when built through Builder, which rejects a missing background; null after the
     * no-argument constructor.
     */
    private OnBoardingBackgroundImage backgroundImage;

    protected View.OnClickListener getCloseBtnClickListener() {
        return closeBtnClickListener;
    }

    /**
     * Places every button that has an image into the view matching its position. It reads binding
     * and buttons directly, so both must be non-null: calling it before onCreateView or after
     * onDestroyView throws NullPointerException. A view name joins a column digit (1 left, 2
     * center, 3 right) with the vertical percent, so CENTER at PERCENT_30 lands in
     * onboardingButton230. Two buttons with the same position share one view: the later one
     * replaces the image, and its listener replaces the earlier one only when non-null.
     */
    public void initButtons() {
        for (Object buttonObj : buttons) {
            final OnBoardingButton button = (OnBoardingButton) buttonObj;

            // A button without an image is skipped entirely, even if it has a listener, so its
            // view keeps the visibility the layout gave it.
            if (button.buttonImage != null) {
                // Switching on a null vertical or horizontal position throws NullPointerException,
                // which also stops every later button in the list from being placed.
                switch (button.verticalPosition) {
                    case PERCENT_05:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                // Visibility is set before the image, so the slot appears even
                                // when its content arrives later from a URI or when no branch of
                                // setButtonImage matches.
                                binding.onboardingButton105.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton105, button.buttonImage);
                                // A null listener leaves whatever handler the view already has,
                                // such as one set by an earlier button in the same slot.
                                if (button.onClickListener != null) {
                                    binding.onboardingButton105.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton205.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton205, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton205.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton305.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton305, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton305.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        // This outer break keeps control from falling into the PERCENT_10 case,
                        // which would run a second horizontal switch and fill a view in the next
                        // row as well.
                        break;
                    case PERCENT_10:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton110.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton110, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton110.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton210.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton210, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton210.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton310.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton310, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton310.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_20:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton120.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton120, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton120.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton220.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton220, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton220.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton320.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton320, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton320.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_30:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton130.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton130, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton130.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton230.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton230, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton230.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton330.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton330, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton330.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_40:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton140.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton140, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton140.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton240.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton240, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton240.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton340.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton340, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton340.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_50:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton150.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton150, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton150.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton250.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton250, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton250.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton350.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton350, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton350.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_60:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton160.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton160, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton160.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton260.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton260, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton260.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton360.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton360, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton360.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_70:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton170.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton170, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton170.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton270.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton270, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton270.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton370.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton370, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton370.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    case PERCENT_80:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton180.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton180, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton180.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton280.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton280, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton280.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton380.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton380, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton380.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                    // The last row: as in every row, the column digit leads the view name, so
                    // RIGHT here maps to onboardingButton390.
                    case PERCENT_90:
                        switch (button.horizontalPosition) {
                            case LEFT:
                                binding.onboardingButton190.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton190, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton190.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case CENTER:
                                binding.onboardingButton290.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton290, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton290.setOnClickListener(button.onClickListener);
                                }
                                break;
                            case RIGHT:
                                binding.onboardingButton390.setVisibility(View.VISIBLE);
                                setButtonImage(binding.onboardingButton390, button.buttonImage);
                                if (button.onClickListener != null) {
                                    binding.onboardingButton390.setOnClickListener(button.onClickListener);
                                }
                                break;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Inflates the layout and fills it each time the view is created, so a page whose view is
     * destroyed and recreated redraws its background and buttons from the stored fields.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container itself. This assignment must come first, since the background's resource
        // branch and initButtons both read binding.
        binding = FragmentOnboardingPageBinding.inflate(inflater, container, false);

        // backgroundImage is null only for a page made with the no-argument constructor, which
        // then shows no background.
        if (backgroundImage != null) {
            setBackgroundImage(binding.onboardingBackgroundImage, backgroundImage);
        }

        // The null check keeps pages from the no-argument constructor from failing in initButtons;
        // an empty list would loop zero times anyway.
        if (this.buttons != null && this.buttons.size() > 0) {
            initButtons();
        }

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding releases the destroyed view hierarchy while the fragment itself may
        // live on. Afterwards initButtons throws and the resource branch of setBackgroundImage
        // does nothing.
        binding = null;
    }

    /**
     * Only defers to the superclass; all view setup happens in onCreateView.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Draws the first source present, checked in the order URI, bitmap, drawable, colour, resource
     * id. A null background does nothing, and so does one with no source, leaving the view as it
     * was. For an object made by one constructor the other sources are still null or 0, so only
     * its own branch can match.
     */
    public void setBackgroundImage(final ImageView imageView, final OnBoardingBackgroundImage background) {
        if (background != null) {
            if (background.getImageURL() != null) {
                // Picasso loads the URI asynchronously; the placeholder and error are set on the
                // request before into() starts it.
                RequestCreator picasso = Picasso.get().load(background.getImageURL());
                // Ids are used only when greater than zero, so the default 0 adds no placeholder.
                if (background.getPlaceholderImage() > 0) {
                    picasso.placeholder(background.getPlaceholderImage());
                }
                if (background.getErrorImage() > 0) {
                    picasso.error(background.getErrorImage());
                }
                picasso.into(imageView);
            } else if (background.getImageBitMap() != null) {
                imageView.setImageBitmap(background.getImageBitMap());
            } else if (background.getImageDrawable() != null) {
                imageView.setImageDrawable(background.getImageDrawable());
            } else if (background.getBackgroundColor() != null) {
                // A Color object sets the view's background, not its image, after toArgb converts
                // it to a packed ARGB int.
                imageView.setBackgroundColor(background.getBackgroundColor().toArgb());
            } else if (background.getImageResource() != 0) {
                // Unlike the other branches, this one ignores imageView and sets the background
                // resource of the page's own background view. It therefore needs binding and is
                // skipped when there is none.
                if (binding != null) {
                    binding.onboardingBackgroundImage.setBackgroundResource(background.getImageResource());
                }
            }
        }
    }

    /**
     * Shows a button's content in imageView, trying URI, bitmap, drawable, resource id, plain text
     * and styled text in that order and using the first one present. A null buttonImage, or one
     * with no source, leaves the view unchanged.
     */
    public void setButtonImage(final ImageView imageView, final OnBoardingButtonImage buttonImage) {
        if (buttonImage != null) {
            if (buttonImage.getImageURL() != null) {
                // Same request setup as for the background: placeholder and error ids are added
                // only when greater than zero, and the load runs asynchronously into the view.
                RequestCreator picasso = Picasso.get().load(buttonImage.getImageURL());
                if (buttonImage.getPlaceholderImage() > 0) {
                    picasso.placeholder(buttonImage.getPlaceholderImage());
                }
                if (buttonImage.getErrorImage() > 0) {
                    picasso.error(buttonImage.getErrorImage());
                }
                picasso.into(imageView);
            } else if (buttonImage.getImageBitMap() != null) {
                imageView.setImageBitmap(buttonImage.getImageBitMap());
            } else if (buttonImage.getImageDrawable() != null) {
                imageView.setImageDrawable(buttonImage.getImageDrawable());
            } else if (buttonImage.getImageResource() != 0) {
                // Here the resource becomes the view's image through setImageResource, whereas the
                // background path uses setBackgroundResource.
                imageView.setImageResource(buttonImage.getImageResource());
            } else if (StringUtils.isNotEmpty(buttonImage.getText())) {
                // Fragment.getResources needs an attached context. The styled branch below instead
                // checks getContext and simply skips when the fragment is detached.
                final TextDrawable db = new TextDrawable(getResources(), buttonImage.getText());
                imageView.setImageDrawable(db);
            } else if (buttonImage.getOnBoardingText() != null && getContext() != null) {
                TextDrawableAdvanced db = new TextDrawableAdvanced(getContext());
                // Size, colour and typeface are passed on as stored, so unset values arrive as 0,
                // 0 and null.
                db.setText(buttonImage.getOnBoardingText().getText());
                db.setTextSize(buttonImage.getOnBoardingText().getTextSize());
                db.setTextColor(buttonImage.getOnBoardingText().getColor());
                db.setTypeface(buttonImage.getOnBoardingText().getTypeFace());
                imageView.setImageDrawable(db);
            }
        }
    }

    /**
     * Only stores the listener for getCloseBtnClickListener; no view is touched.
     */
    public void setCloseBtnClickListener(View.OnClickListener clickListener) {
        this.closeBtnClickListener = clickListener;
    }

    /**
     * Always returns true; no state is taken into account.
     */
    public boolean showCloseButton() {
        return true;
    }

    /**
     * Copies the builder's list reference, not its contents. Buttons added to the same Builder
     * after build() therefore also appear in this page and in any other page built from it.
     */
    private OnBoardingPage(final Builder builder) {
        this.buttons = builder.buttons;
        this.backgroundImage = builder.backgroundImage;
    }

    /**
     * Leaves buttons and backgroundImage null, so a page made this way shows neither; onCreateView
     * checks for both.
     */
    public OnBoardingPage() {
    }

    /**
     * Collects a required background and any number of buttons in insertion order. initButtons
     * processes them in that order, so the last button added for a position decides that view's
     * image.
     */
    public static class Builder {
        /**
         * Starts empty, so a page built without addButton still gets a non-null list, and
         * onCreateView never calls initButtons for it.
         */
        ArrayList buttons = new ArrayList();
        OnBoardingBackgroundImage backgroundImage;

        /**
         * A null background is accepted here; the check happens in build().
         */
        public Builder(final OnBoardingBackgroundImage onBoardingBackgroundImage) {
            this.backgroundImage = onBoardingBackgroundImage;
        }

        /**
         * Adds without checks and returns this for chaining. A null button would make initButtons
         * throw NullPointerException when it reads the button's fields.
         */
        public Builder addButton(final OnBoardingButton button) {
            buttons.add(button);
            return this;
        }

        /**
         * Throws IllegalStateException when the background is null. Otherwise each call returns a
         * new page that shares this builder's button list.
         */
        public OnBoardingPage build() {
            if (backgroundImage == null) {
                throw new IllegalStateException("No Image set as Background");
            }

            return new OnBoardingPage(this);
        }
    }
}
